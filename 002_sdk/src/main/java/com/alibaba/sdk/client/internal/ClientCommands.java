/*
 * Runs one WebSocket connection through five states, connecting, connected, disconnecting,
 * disconnected and closed, all read and written under mConLock. connect turns the options into an
 * AsyncHttpGet and asks AsyncHttpClient's default instance to open the socket. The completion
 * callback stores the socket, marks ClientState connected, notifies the listener, then starts the
 * receiver, sender and internal callback. shutdownConnection tears these down in a fixed order and
 * reports connectionLost when the link was up or opening; it runs for disconnect, for a closed
 * socket and for a failed heartbeat check. ClientState and CommandsCallback are built here and
 * hold references back to this object.
 */
package com.alibaba.sdk.client.internal;

import android.util.Log;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.WebSocketConnectOptions;
import com.alibaba.sdk.client.WebSocketPingSender;
import com.alibaba.sdk.client.exception.ExceptionHelper;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import java.util.Map;

public class ClientCommands {
    private static final byte CONNECTED = 0;
    private static final byte CONNECTING = 1;
    private static final byte DISCONNECTING = 2;
    private static final byte DISCONNECTED = 3;

    private static final byte CLOSED = 4;

    private static final String TAG = "WebSocket";
    private CommandsReceiver mReceiver;
    private CommandsSender mSender;
    private ClientState mClientState;
    private WebSocketPingSender mPingSender;
    private CommandsCallback mInternalCallback;
    private WebSocket mWebSocket;
    /**
     * Set while shutdownConnection runs, so a nested or concurrent shutdown returns at once.
     */
    private boolean mStoppingComms = false;
    private byte mConState = DISCONNECTED;
    private Object mConLock = new Object();
    /**
     * While set, shutdownConnection returns immediately and connect reports
     * REASON_CODE_CLIENT_CLOSED.
     */
    private boolean mClosePending = false;
    private IWebSocketActionListener mListener = null;

    public ClientCommands(WebSocketPingSender pingSender) {
        this.mConState = DISCONNECTED;
        this.mPingSender = pingSender;
        // The ping sender is given this object before ClientState exists; CommandsCallback and
        // ClientState are then linked to each other both ways.
        this.mPingSender.init(this);
        this.mInternalCallback = new CommandsCallback(this);
        this.mClientState = new ClientState(this.mInternalCallback, this, this.mPingSender);
        this.mInternalCallback.setClientState(this.mClientState);
    }

    public void connect(WebSocketConnectOptions options, IWebSocketActionListener listener) {
        try {
            if (options == null) {
                throw new WebSocketException(WebSocketException.REASON_CODE_ILLEGAL_ARGUMENT);
            }
            // Stored before the state check, so a rejected call still replaces the listener kept
            // from an earlier connect.
            this.mListener = listener;
            synchronized (this.mConLock) {
                if (isDisconnected() && !this.mClosePending) {
                    // The keep-alive interval goes to ClientState for its heartbeat timing.
                    this.mClientState.setKeepAliveSecs(options.getKeepAliveInterval());

                    String uriStr = options.getServerURI();

                    AsyncHttpGet get = new AsyncHttpGet(uriStr.replace("ws://", "http://").replace("wss://", "https://"));
                    // Narrowed to int; the default 10000 passes through unchanged.
                    get.setTimeout((int) options.getConnectionTimeout());
                    Map<String, String> headers = options.getHeaders();
                    if (headers != null) {
                        for (String name : headers.keySet()) {
                            get.setHeader(name, headers.get(name));
                        }
                    }
                    // Set before the asynchronous open so the completion callback can tell whether
                    // this attempt is still wanted.
                    this.mConState = CONNECTING;
                    AsyncHttpClient.getDefaultInstance().websocket(get, options.getProtocol(),
                            new InnerWebSocketConnectCallback(this.mListener));
                    return;
                }

                // Checked in this order, so a pending close outranks every other state; reaching
                // the last throw means the state is CONNECTED.
                if ((isClosed()) || (this.mClosePending)) {
                    throw new WebSocketException(WebSocketException.REASON_CODE_CLIENT_CLOSED);
                }
                if (isConnecting()) {
                    throw new WebSocketException(WebSocketException.REASON_CODE_CONNECT_IN_PROGRESS);
                }
                if (isDisconnecting()) {
                    throw new WebSocketException(WebSocketException.REASON_CODE_CLIENT_DISCONNECTING);
                }
                throw ExceptionHelper.createWebSocketException(WebSocketException.REASON_CODE_CLIENT_CONNECTED);
            }
        } catch (Throwable thrown) {
            // Lets checked WebSocketExceptions and runtime errors escape unchanged although this
            // method declares no checked exception.
            throw rethrow(thrown);
        }
    }

    public void sendNoWait(WebSocketWireMessage message, IWebSocketActionListener listener) {
        if (isConnected()) {
            this.mClientState.send(message, listener);
        } else if (listener != null) {
            listener.onFailure(ExceptionHelper.createWebSocketException(WebSocketException.REASON_CODE_CLIENT_NOT_CONNECTED));
        }
    }

    public void disconnect() {
        shutdownConnection(null);
        // This second stop also covers a call where shutdownConnection returned early because a
        // shutdown or close was already under way.
        if (this.mPingSender != null) {
            this.mPingSender.stop();
        }
    }

    public void shutdownConnection(WebSocketException cause) {
        Log.d("WebSocket", "shutdownConnection");
        boolean wasConnected = false;
        synchronized (this.mConLock) {
            if ((this.mStoppingComms) || (this.mClosePending)) {
                return;
            }
            this.mStoppingComms = true;

            // A connect still in progress also counts, so its loss is reported too.
            if ((isConnecting()) || (isConnected())) {
                wasConnected = true;
            }

            this.mConState = DISCONNECTING;
        }

        // Teardown order is internal callback, socket, receiver, ClientState queues, sender, ping
        // sender; a ClientState error is swallowed so the remaining steps still run.
        if (this.mInternalCallback != null) {
            this.mInternalCallback.stop();
        }


        if (this.mWebSocket != null) {

            // Closing may fire the closed callback, which calls this method again. mStoppingComms
            // makes that nested call return, and a call arriving after teardown finds the state
            // DISCONNECTED, so wasConnected stays false.
            this.mWebSocket.close();
            Log.d("WebSocket", "websocket closed");

        }

        if (this.mReceiver != null) {
            this.mReceiver.stop();
        }
        try {
            this.mClientState.disconnect();
        } catch (Exception ex) {
        }

        if (this.mSender != null) {
            this.mSender.stop();
        }

        if (this.mPingSender != null) {
            this.mPingSender.stop();
        }

        // The state becomes DISCONNECTED before connectionLost is reported, so connect accepts a
        // new attempt from then on.
        synchronized (this.mConLock) {
            this.mConState = DISCONNECTED;
            this.mStoppingComms = false;
        }

        // cause is null for a plain disconnect.
        if ((wasConnected) && (this.mInternalCallback != null)) {
            Log.d("WebSocket", "notify websocket lost");
            this.mInternalCallback.connectionLost(cause);
        }

        synchronized (this.mConLock) {
            // A close deferred while disconnecting is finished here; its exceptions are ignored.
            if (this.mClosePending) {
                try {
                    close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Closes from DISCONNECTED by releasing ClientState and dropping every component reference.
     * CONNECTING or CONNECTED throw, and DISCONNECTING defers the close by setting mClosePending.
     */
    private void close()
            throws WebSocketException {
        synchronized (this.mConLock) {
            if (isClosed()) {
                return;
            }
            if (isDisconnected()) {
                this.mConState = CLOSED;

                this.mClientState.close();
                this.mClientState = null;
                this.mInternalCallback = null;
                this.mSender = null;

                this.mPingSender = null;
                this.mReceiver = null;
                this.mWebSocket = null;
                return;
            }
            if (isConnecting()) {
                throw new WebSocketException(WebSocketException.REASON_CODE_CONNECT_IN_PROGRESS);
            }
            if (isConnected()) {
                throw ExceptionHelper.createWebSocketException(WebSocketException.REASON_CODE_CLIENT_CONNECTED);
            }
            if (isDisconnecting()) {
                this.mClosePending = true;
            }
        }
    }

    /**
     * Returns null when no ping was queued or the check failed; a failed check's
     * WebSocketException becomes the cause passed to shutdownConnection.
     */
    public PingToken checkForHeatBeat(IWebSocketActionListener callback) {
        PingToken pingToken = null;
        try {
            pingToken = this.mClientState.checkForHeartBeat(callback);
        } catch (WebSocketException e) {
            e.printStackTrace();
            handleRunException(e);
        }
        return pingToken;
    }

    private void handleRunException(WebSocketException ex) {
        shutdownConnection(ex);
    }

    /**
     * Each state query takes mConLock, so it sees writes that other threads made under the same
     * lock.
     */
    public boolean isConnected() {
        synchronized (this.mConLock) {
            return this.mConState == CONNECTED;
        }
    }

    public boolean isDisconnected() {
        synchronized (this.mConLock) {
            return this.mConState == DISCONNECTED;
        }
    }

    public boolean isDisconnecting() {
        synchronized (this.mConLock) {
            return this.mConState == DISCONNECTING;
        }
    }

    public boolean isClosed() {
        synchronized (this.mConLock) {
            return this.mConState == CLOSED;
        }
    }

    public boolean isConnecting() {
        synchronized (this.mConLock) {
            return this.mConState == CONNECTING;
        }
    }

    public long getKeepAlive() {
        return this.mClientState.getKeepAlive();
    }

    /**
     * Has no effect after close, which drops the internal callback.
     */
    public void setCallback(WebSocketCallback callback) {
        if (this.mInternalCallback != null) {
            this.mInternalCallback.setCallback(callback);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    class InnerWebSocketConnectCallback implements AsyncHttpClient.WebSocketConnectCallback {
        IWebSocketActionListener mListener;

        public InnerWebSocketConnectCallback(IWebSocketActionListener mListener) {
            this.mListener = mListener;
        }

        public void onCompleted(Exception ex, WebSocket webSocket) {

            if (webSocket != null) {
                Log.d("WebSocket", "CommandsSender-->WebSocket connect completed, websocket address:" + webSocket.toString());
            }
            // Success needs both no exception and a non-null socket; anything else is handled as a
            // failure.
            if ((ex == null) && (webSocket != null)) {
                synchronized (ClientCommands.this.mConLock) {
                    // A disconnect or shutdown during the open moved the state away from
                    // CONNECTING, so the late socket is closed and discarded.
                    if (ClientCommands.this.mConState != CONNECTING) {
                        webSocket.close();
                        return;
                    }
                }
                ClientCommands.this.mWebSocket = webSocket;
                // A socket closing for any reason, with or without an exception, runs the full
                // shutdown.
                ClientCommands.this.mWebSocket.setClosedCallback(new CompletedCallback() {
                    public void onCompleted(Exception ex) {
                        Log.d("WebSocket", "WebSocket closed completed");
                        if (ex != null) {
                            ex.printStackTrace();
                        }
                        ClientCommands.this.shutdownConnection(new WebSocketException(ex));
                    }
                });
                // ClientState resets its times and starts the ping sender before the state becomes
                // CONNECTED and the listener hears of success.
                ClientCommands.this.mClientState.connected();
                synchronized (ClientCommands.this.mConLock) {
                    ClientCommands.this.mConState = CONNECTED;
                }
                if (this.mListener != null) {
                    this.mListener.onSuccess();
                }
                Log.d("WebSocket", "WebSocket connect success");
                // Receiver, sender and internal callback start after the listener's onSuccess
                // returns; the receiver and sender share ClientState and this socket.
                ClientCommands.this.mReceiver = new CommandsReceiver(ClientCommands.this.mClientState, ClientCommands.this, webSocket);
                ClientCommands.this.mReceiver.start();
                ClientCommands.this.mSender = new CommandsSender(ClientCommands.this.mClientState, ClientCommands.this, webSocket);
                ClientCommands.this.mSender.start();

                ClientCommands.this.mInternalCallback.start("InternalCallback");
            } else {
                Log.d("WebSocket", "WebSocket connect complete");
                synchronized (ClientCommands.this.mConLock) {
                    // Returned to DISCONNECTED so a later connect is accepted.
                    ClientCommands.this.mConState = DISCONNECTED;
                }
                if (this.mListener != null) {
                    // Without an exception, the failure reason is code 32100, the value of
                    // REASON_CODE_CLIENT_CONNECTED.
                    this.mListener.onFailure(ex != null ? ex : new WebSocketException(32100));
                }
            }
        }
    }
}
