/*
 * Builds the MNS client on top of a WebSocketAndroidClient. init must run first to create that
 * client, because createConnect uses it directly. createConnect wraps the caller's listener. When
 * the connect succeeds, the wrapper installs the message callback and sends the control body as
 * the first text message. Both outcomes are posted to a main-looper Handler, so the caller's
 * listener runs on the main thread whatever thread reports the result. enterRoom and disconnect
 * reuse the same client and do nothing before init.
 */
package com.alibaba.sdk.mns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.WebSocketConnectOptions;
import com.alibaba.sdk.client.wire.WebSocketStringMessage;
import com.alibaba.sdk.service.WebSocketAndroidClient;

public class MNSClientImpl implements MNSClient {

    private WebSocketAndroidClient mWSClient;

    /**
     * Holds the caller's listener. It is replaced on each createConnect and read by mHandler when
     * a result message arrives.
     */
    private IWebSocketActionListener mActionListener = null;

    /**
     * These are the message codes for mHandler. The failure message carries its Throwable in obj.
     */
    private static final int MSG_WHAT_CONNECT_FAILED = -1;
    private static final int MSG_WHAT_CONNECT_SUCCESS = 1;

    @Override
    public void init(Context context) {
        mWSClient = new WebSocketAndroidClient(context);
    }

    @Override
    public void createConnect(WebSocketConnectOptions options, final MnsControlBody body, IWebSocketActionListener actionListener, WebSocketCallback callback) {
        mActionListener = actionListener;
        final WebSocketCallback finalCallback = callback;
        // Wraps the caller's listener so that each result goes through mHandler instead of running
        // on the reporting thread.
        IWebSocketActionListener listener = new IWebSocketActionListener() {
            @Override
            public void onSuccess() {
                //在主线程中回调
                mHandler.sendEmptyMessage(MSG_WHAT_CONNECT_SUCCESS);
                // The message callback is installed only after the link is up, and before the
                // control body is sent.
                mWSClient.setCallback(finalCallback);
                WebSocketStringMessage message = new WebSocketStringMessage(body.toString());
                Log.d("WebSocket","MNS connect successful, then send message" + message);
                // WebSocketAndroidClient.sendMessage drops the message when its service is unbound
                // or not connected. With a null listener, the outcome of this send is not reported
                // here.
                mWSClient.sendMessage(message, null);
            }

            @Override
            public void onFailure(Throwable exception) {
                //在主线程中回调
                mHandler.obtainMessage(MSG_WHAT_CONNECT_FAILED, exception).sendToTarget();
            }
        };

        mWSClient.connect(options, listener);
    }

    @Override
    public void reconnect() {

    }

    @Override
    public void enterRoom(MnsControlBody body) {
        // Nothing is sent when init has not run or the body is null. Otherwise body.toString()
        // becomes the message text.
        if (mWSClient != null && body != null) {
            WebSocketStringMessage message = new WebSocketStringMessage(body.toString());
            mWSClient.sendMessage(message, null);
        }
    }

    @Override
    public void disconnect() {
        if (mWSClient != null) {
            mWSClient.disconnect();
        }
    }

    @Override
    public void release() {

    }

    /**
     * The Handler is bound to the main looper, so handleMessage runs on the UI thread. It is a
     * field initializer, so it exists before any createConnect can post to it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_CONNECT_SUCCESS:
                    if (mActionListener != null) {
                        mActionListener.onSuccess();
                    }
                    break;
                case MSG_WHAT_CONNECT_FAILED:
                    if (mActionListener != null) {
                        // Both branches forward msg.obj. A failure posted with a null exception
                        // reaches the listener as null.
                        if (msg.obj != null) {
                            mActionListener.onFailure((Throwable)msg.obj);
                        }
                        else {
                            mActionListener.onFailure(null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
