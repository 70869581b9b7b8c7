/*
 * Gives callers an asynchronous WebSocket client backed by WebSocketService. The first connect
 * starts and binds the service. The binding callback then gets the service through its binder and
 * connects with the stored options and listener. Later connects forward to the bound service on a
 * shared cached thread pool. mService is the shared handle and stays null until binding completes.
 * While it is null, sendMessage and close do nothing and isConnected returns false. disconnect
 * closes the link, unbinds, stops the service and clears the handle, so the next connect starts
 * and binds again.
 */
package com.alibaba.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.WebSocketConnectOptions;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.internal.IWebSocketAsyncClient;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 提供WebSocket的连接和维护等功能。
 */
public class WebSocketAndroidClient implements IWebSocketAsyncClient {
    private static final String SERVICE_NAME = "com.alibaba.sdk.service.WebSocketService";

    /**
     * The pool is static, so every instance shares it. It runs doConnect off the caller's thread
     * when the service is already bound.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();

    private WebSocketConnectOptions mOptions;
    private Intent mStartServiceIntent;
    private IWebSocketActionListener mActionListener;
    private Context mContext;
    private WebSocketCallback mWebSocketCallback;

    private volatile boolean mIsStarted = false;


    private WebSocketService mService = null;
    private WebSocketServiceConnection mServiceConnection = new WebSocketServiceConnection();

    /**
     * 创建WebSocketAndroidClient客户端。
     *
     * @param context 上下文。
     */
    public WebSocketAndroidClient(Context context) {
        this.mContext = context;
    }

    /**
     * The callback is pushed to the service only if it is bound at this moment. The binding path
     * does not pass a stored callback on.
     */
    public void setCallback(WebSocketCallback callback) {
        this.mWebSocketCallback = callback;
        if (mService != null) {
            mService.setCallback(mWebSocketCallback);
        }
    }

    @Override
    public void connect(WebSocketConnectOptions options) {
        connect(options, null);
    }

    @Override
    public void connect(WebSocketConnectOptions options, IWebSocketActionListener aListener) {
        Log.d("WebSocket","WebSocketAndroidClient connect");
        this.mOptions = options;
        // The options and listener are stored so that onServiceConnected, which runs later,
        // connects with them.
        this.mActionListener = aListener;
        // Without a bound service, the service is started so it outlives the binding, then bound
        // with BIND_AUTO_CREATE. The actual connect happens in onServiceConnected.
        if (mService == null) {
            mStartServiceIntent = new Intent();
            mStartServiceIntent.setClassName(mContext, SERVICE_NAME);
            ComponentName componentName = mContext.startService(mStartServiceIntent);
            // startService returns null when the component cannot be found. In that case the
            // caller's listener gets a failure.
            if (componentName == null) {
                if (aListener != null) {
                    mActionListener.onFailure(new RuntimeException("Cannot start service "
                            + SERVICE_NAME));
                }
            }
            // 将其绑定到服务
            mContext.bindService(mStartServiceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            //service不为null执行线程池
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    doConnect();
                }
            });
        }
    }

    public void sendMessage(WebSocketWireMessage message, IWebSocketActionListener listener) {
        if (mService != null) {
            // The message is dropped without telling the listener when the service is unbound or
            // not connected.
            if (mService.isConnected()) {
                Log.d("WebSocket","WebSocketAndroidClient sendMessage");
                mService.sendMessage(message, listener);
            }
        }
    }

    /**
     * Only exceptions thrown synchronously by the service's connect are caught here and passed to
     * the listener. Results that arrive later go to that listener directly.
     */
    private void doConnect() {
        try {
            mService.connect(mOptions, mActionListener);
        } catch (Exception e) {
            if (mActionListener != null) {
                mActionListener.onFailure(e);
            }
        }
    }

    @Override
    public void disconnect() {
        try {
            // 客户端主动提交断开连接
            if (mService != null) {
                mService.disconnect();
                // The link is closed while the service is still bound. Unbinding and stopping then
                // let the service be destroyed.
                mContext.unbindService(mServiceConnection);
                // 停止服务
                mContext.stopService(mStartServiceIntent);
                // Clearing the handle sends the next connect back through start-and-bind. If an
                // earlier step throws, the catch skips this line and mService stays set.
                mService = null;
            }
        } catch (Exception e) {
            // ignore it - we've done our best
        }
    }

    @Override
    public boolean isConnected() {
        if (mService != null) {
            return mService.isConnected();
        }
        return false;
    }

    @Override
    public void close() {
        if (mService != null) {
            mService.close();
        }
    }


    /**
     * 服务连接回调。服务连接后获取 service 对象并发起连接，服务断开后断开连接并清除 service 对象。
     */
    private final class WebSocketServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works because WebSocketService.onBind returns its WebSocketServiceBinder.
            mService = ((WebSocketServiceBinder) binder).getService();
            mIsStarted = true;
            // ServiceConnection callbacks arrive on the main thread, so this first connect runs
            // there, using what the pending connect stored.
            doConnect();
        }

        public void onServiceDisconnected(ComponentName name) {
            try {
                // disconnect still sees the old mService here, so it closes the link and unbinds
                // before the handle is cleared below.
                disconnect();
                mIsStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mService = null;
        }
    }
}
