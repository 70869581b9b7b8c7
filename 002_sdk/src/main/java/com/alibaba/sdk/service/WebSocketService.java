/*
 * An Android service that owns one WebSocketAsyncClient and keeps it connected. connect creates
 * the client with an AlarmPingSender heartbeat on first use, or reuses it. It wraps the caller's
 * listener so that the connecting and disconnected flags follow each attempt. The service is
 * started as START_STICKY and registers a connectivity receiver, plus a background-data receiver
 * on API levels below 14. When the device comes online they call reconnect; when it goes offline
 * they call notifyClientOffline. mIsConnecting blocks overlapping attempts. mDisConnected decides
 * whether a kept client is reused as is or dialed again. disconnect discards the client, while a
 * lost connection keeps it for reconnect.
 */
package com.alibaba.sdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketAsyncClient;
import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.WebSocketConnectOptions;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;

public class WebSocketService extends Service {
    static final String TAG = "WebSocketService";
    /**
     * 服务关联器，关联服务和外观模式的调用者。
     */
    private WebSocketServiceBinder mServiceBinder;

    /**
     * WebSocket 连接配置信息。
     */
    private WebSocketConnectOptions mOptions;

    /**
     * WebSocket 异步客户端，用于向服务器提交连接事件、断开连接事件，并设置消息回调。
     */
    private WebSocketAsyncClient mClient;

    /**
     * 标志连接断开与否。
     */
    private boolean mDisConnected = false;

    /**
     * 标志是否正在连接中。
     */
    private boolean mIsConnecting = false;

    /**
     * WebSocket 回调，提供给此服务的调用者。
     */
    private WebSocketCallback mCallback;

    /**
     * 网络查看器。
     */
    private NetworkConnectionIntentReceiver mNetworkConnectionMonitor = null;
    /**
     * This receiver is registered only on API levels below 14 and stays null otherwise.
     */
    private BackgroundDataPreferenceReceiver mBackgroundDataPreferenceMonitor = null;

    /**
     * 标志是否允许后台数据。
     */
    private boolean mBackgroundDataEnabled = false;

    /**
     * 连接成功与否的回调。
     */
    private IWebSocketActionListener mActionListener;


    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is created once per service instance and returned from every onBind.
        mServiceBinder = new WebSocketServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start. The null checks inside keep the receivers from being registered
        // twice. START_STICKY asks the system to recreate the service after it is killed.
        registerBroadCastReceivers();
        return Service.START_STICKY;
    }

    private void registerBroadCastReceivers() {
        // 监听网络状况
        if (mNetworkConnectionMonitor == null) {
            mNetworkConnectionMonitor = new NetworkConnectionIntentReceiver();
            registerReceiver(mNetworkConnectionMonitor, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
        //监听后台数据设置变化
        if (Build.VERSION.SDK_INT < 14) {
            // On API levels below 14 the flag is taken from the current setting. On later levels
            // it stays false until NetworkConnectionIntentReceiver updates it, and until then
            // isOnline reports false.
            mBackgroundDataEnabled = ((ConnectivityManager) getSystemService(
                    Service.CONNECTIVITY_SERVICE)).getBackgroundDataSetting();
            if (mBackgroundDataPreferenceMonitor == null) {
                mBackgroundDataPreferenceMonitor = new BackgroundDataPreferenceReceiver();
                registerReceiver(
                        mBackgroundDataPreferenceMonitor,
                        new IntentFilter(
                                ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mServiceBinder;
    }

    @Override
    public void onDestroy() {
        // disconnect clears mClient, so a connectivity event that arrives before the receivers are
        // unregistered finds no client, and reconnect does nothing.
        disconnect();
        mServiceBinder = null;
        unregisterBroadCastReceivers();
        super.onDestroy();
    }

    private void unregisterBroadCastReceivers() {
        if (mNetworkConnectionMonitor != null) {
            unregisterReceiver(mNetworkConnectionMonitor);
            mNetworkConnectionMonitor = null;
        }
        if (Build.VERSION.SDK_INT < 14) {
            if (mBackgroundDataPreferenceMonitor != null) {
                unregisterReceiver(mBackgroundDataPreferenceMonitor);
                mBackgroundDataPreferenceMonitor = null;
            }
        }
    }

    /**
     * 确认是否连接上。
     *
     * @return 如果连接上了返回true，否则返回false。
     */
    public boolean isConnected() {
        if (mClient != null) {
            return mClient.isConnected();
        }
        return false;
    }

    /**
     * 连接到一个WebSocket 并在{@link IWebSocketActionListener}中回调其操作，
     * 在{@link IWebSocketActionListener#onSuccess()}方法中继续提交数据包可以避免丢失数据；
     *
     * @param options     WebSocket 连接配置信息。
     * @param aListener 异步操作监听器。
     */
    public void connect(WebSocketConnectOptions options, IWebSocketActionListener aListener) {
        Log.d("WebSocket","WebSocketService connect");
        this.mOptions = options;
        // The options and listener are kept for reconnect, which uses them for every later
        // attempt.
        this.mActionListener = aListener;

        try {
            if (mClient != null) {
                // Rejects overlapping attempts. The new listener gets a CONNECT_IN_PROGRESS
                // failure and the running attempt carries on.
                if (isConnecting()) {
                    Log.d("WebSocket","WebSocketService connect, isConnecting, so return ");
                    if (aListener != null) {
                        aListener.onFailure(new WebSocketException(WebSocketException.REASON_CODE_CONNECT_IN_PROGRESS));
                    }
                    return;
                }
                // A kept client that is not marked disconnected counts as already connected. No
                // listener call is made on this path.
                if (!mDisConnected) {
                    doAfterConnectSuccess();
                }
                else {
                    // 能走到这里，说明 客户端与服务器连接断开了，
                    // 因此，客户端再次手动连接到服务器
                    setConnectingState(true);
                    // The connecting flag is set before dialing so that a concurrent reconnect
                    // returns early.
                    mClient.connect(mOptions, connectEnded(mActionListener));
                }
            }
            else {
                // 能走到这里，说明还没有客户端，要连接webSocket服务器
                mClient = new WebSocketAsyncClient(new AlarmPingSender(this));

                mClient.setCallback(mCallback);
                setConnectingState(true);
                mClient.connect(options, connectEnded(aListener));
            }
        } catch (Exception e) {
            // A synchronous failure clears the connecting flag and marks the link disconnected, so
            // a later connect or reconnect dials again.
            setConnectingState(false);
            mDisConnected = true;
            if (aListener != null) {
                aListener.onFailure(e);
            }
            handleException(e);
        }
    }

    /**
     * 连接结束（成功或失败）时清除连接中标志；失败时标记为已断开，以便之后的 connect 重新连接。
     */
    private IWebSocketActionListener connectEnded(final IWebSocketActionListener aListener) {
        // Both outcomes clear mIsConnecting before the caller is told. This lets the caller start
        // another attempt from inside its own callback.
        return new IWebSocketActionListener() {
            @Override
            public void onSuccess() {
                setConnectingState(false);
                mDisConnected = false;
                if (aListener != null) {
                    aListener.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable cause) {
                setConnectingState(false);
                // Marking the link disconnected on failure is what lets reconnect and the next
                // connect retry with the kept client.
                mDisConnected = true;
                if (aListener != null) {
                    aListener.onFailure(cause);
                }
            }
        };
    }

    private void handleException(Exception e) {

    }

    /**
     * 连接成功后做的操作。
     */
    private void doAfterConnectSuccess() {
    }

    /**
     * 是否正在连接中。
     *
     * @return 如果正在连接返回true，否则返回false。
     */
    private boolean isConnecting() {
        return mIsConnecting;
    }

    /**
     * 重连的时候用{@link #mOptions}、{@link #mActionListener}作为连接参数。
     */
    synchronized void reconnect() {
        // 重连的时候，若是正在连接状态，则后续逻辑不需要执行
        if (isConnecting()) {
            return;
        }
        // 重连的时候，若是断网了，则后续逻辑不需要执行
        if (!isOnline()) {
            return;
        }

        // Retries only after a lost or failed link while a client is kept. After disconnect()
        // mClient is null, and nothing happens here.
        if (mDisConnected && mClient != null) {
            try {
                setConnectingState(true);
                mClient.connect(mOptions, connectEnded(mActionListener));
            } catch (WebSocketException e) {
                e.printStackTrace();
                if (mActionListener != null) {
                    mActionListener.onFailure(e);
                }
                setConnectingState(false);
            }
        }
    }

    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Online needs an active network that is available and connected, and background data
        // enabled. For example, a connected network with background data off counts as offline.
        if ((connMgr.getActiveNetworkInfo() != null)
                && connMgr.getActiveNetworkInfo().isAvailable()
                && connMgr.getActiveNetworkInfo().isConnected()
                && mBackgroundDataEnabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 发送一条WebSocket 报文。
     *
     * @param message 要发送的报文。
     * @param aListener  异步回调函数。
     */
    public void sendMessage(WebSocketWireMessage message, IWebSocketActionListener aListener) {
        if (mClient != null) {
            mClient.sendMessage(message, aListener);
        }
    }

    /**
     * 客户端与服务端断开连接。
     */
    public void disconnect() {
        Log.d("WebSocket","WebSocketService disconnect");
        // Clearing mClient means the next connect builds a new client and reconnect has nothing to
        // redial.
        mDisConnected = true;
        setConnectingState(false);
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
        }
    }

    /**
     * 通知 WebSocket 下线，断开客户端连接。
     */
    public void notifyClientOffline() {
        // Goes through connectionLost, which closes the link but keeps mClient so reconnect can
        // redial it later.
        connectionLost(new Exception("Android offline"));
    }

    /**
     * 连接断开时断开客户端。
     *
     * @param exception 连接断开的原因。
     */
    private void connectionLost(Exception exception) {
        mDisConnected = true;
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    /**
     * 设置回调函数对象
     *
     * @param callback
     */
    public void setCallback(WebSocketCallback callback) {
        // The callback is stored so that a client created later by connect also receives it.
        mCallback = callback;
        if (mClient != null) {
            mClient.setCallback(callback);
        }

    }

    private void setConnectingState(boolean isConnecting) {
        this.mIsConnecting = isConnecting;
    }

    public void close() {
        if (mClient != null) {
            mClient.close();
        }
    }

    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
            // The background-data flag is refreshed on every connectivity change, before isOnline
            // reads it.
            mBackgroundDataEnabled = cm.getBackgroundDataSetting();
            if (isOnline()) {
                reconnect();
            } else {
                notifyClientOffline();
            }
        }
    }

    private class BackgroundDataPreferenceReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
            if (cm.getBackgroundDataSetting()) {
                // Reconnects only when the setting changes from disabled to enabled, so repeated
                // enabled broadcasts do nothing.
                if (!mBackgroundDataEnabled) {
                    // 后台数据已允许，尝试重新连接
                    mBackgroundDataEnabled = true;
                    reconnect();
                }
            } else {
                mBackgroundDataEnabled = false;
                notifyClientOffline();
            }
        }
    }
}
