/*
 * Runs one send thread that takes wire messages from ClientState.get, reports each one through
 * notifySent, and writes it to the WebSocket by type. Payloads go out as binary bytes, strings as
 * text and pings as pings, while file messages cause no write. Any exception during a pass is
 * wrapped and passed to ClientCommands.shutdownConnection. stop clears the loop flag, calls
 * notifyQueueLock and joins the thread, unless it is called from that thread.
 */
package com.alibaba.sdk.client.internal;

import android.util.Log;

import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.wire.WebSocketFileMessage;
import com.alibaba.sdk.client.wire.WebSocketPayLoadMessage;
import com.alibaba.sdk.client.wire.WebSocketPingMessage;
import com.alibaba.sdk.client.wire.WebSocketStringMessage;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;
import com.koushikdutta.async.http.WebSocket;

import java.nio.ByteBuffer;

public class CommandsSender implements Runnable {

    private static final String TAG = "WebSocket";
    /** The client state for the connection to the server */
    private ClientState mClientState;
    private ClientCommands mClientCommands;

    /**
     * Loop flag; start and stop change it under mLifeCycle.
     */
    private boolean mIsRunning = false;
    private Object mLifeCycle = new Object();

    private WebSocket mWebSocket;


    private Thread mSendThread = null;


    public CommandsSender(ClientState clientState, ClientCommands clientCommands, WebSocket webSocket) {
        Log.d(TAG, "CommandsSender-->create new CommandsSender, WebSocket address:" + webSocket.toString());
        mClientState = clientState;
        mClientCommands = clientCommands;
        mWebSocket = webSocket;
    }

    /**
     * Does nothing if already running; unlike CommandsCallback's worker, this thread gets no name.
     */
    public void start() {
        synchronized (mLifeCycle) {
            if (!mIsRunning) {
                mIsRunning = true;
                mSendThread = new Thread(this);
                mSendThread.start();
            }
        }
    }

    @Override
    public void run() {
        WebSocketWireMessage message = null;
        while (mIsRunning && mWebSocket != null) {
            try {
            // message is declared outside the loop, so if get throws, handleRunException receives
            // the previous pass's message.
            message = mClientState.get();
            // Runs for every message taken, including types with no send branch, before the
            // write: a pong may arrive before the write returns, and must find its ping counted.
            mClientState.notifySent(message);
            if (message instanceof WebSocketPayLoadMessage) {
                sendPayLoadMessage((WebSocketPayLoadMessage) message);
            }else if(message instanceof WebSocketStringMessage){
                sendStringMessage((WebSocketStringMessage)message);
            }else if(message instanceof WebSocketPingMessage){
                sendPingMessage((WebSocketPingMessage)message);
            }else if(message instanceof WebSocketFileMessage){
                sendFileMessage((WebSocketFileMessage)message);
            }
            } catch (Exception e) {
                handleRunException(message,e);
            }

        }
    }

    /**
     * Copies the bytes from position to limit; get moves the position to the limit. Example: with
     * position 2 and limit 10, 8 bytes are sent, and sending the same buffer again would send an
     * empty array.
     */
    private void sendPayLoadMessage(WebSocketPayLoadMessage message) {
        if (message == null) {
            return;
        }
        ByteBuffer payLoad = message.getPayLoad();
        if (payLoad == null) {
            return;
        }
        byte[] bytes = new byte[payLoad.remaining()];
        payLoad.get(bytes);
        mWebSocket.send(bytes);
    }

    /**
     * Returns without writing anything to the socket.
     */
    private void sendFileMessage(WebSocketFileMessage message) {
        if (message == null) {
            return;
        }
    }

    private void sendStringMessage(WebSocketStringMessage message) {
        if (message == null) {
            return;
        }
        Log.d(TAG,"CommandsSender-->WebSocket send string message:" + message.getContent());
        // Only for logging, but an exception from these lookups skips the send and reaches
        // handleRunException like a send failure.
        Log.d(TAG,"CommandsSender-->WebSocket Server isRunning :" + mWebSocket.getSocket().getServer().isRunning());
        Log.d(TAG,"CommandsSender-->WebSocket address:" + mWebSocket.toString());
        mWebSocket.send(message.getContent());
    }

    private void sendPingMessage(WebSocketPingMessage message) {
        if (message == null) {
            return;
        }
        Log.d(TAG, "Send ping message");
        mWebSocket.ping(message.getPingContent());
    }

    /**
     * Every failure is wrapped in a WebSocketException and passed to shutdownConnection, and the
     * loop then continues while mIsRunning is true.
     */
    private void handleRunException(WebSocketWireMessage message, Exception e) {
        mClientCommands.shutdownConnection(new WebSocketException(e));
    }

    public void stop() {
        synchronized (mLifeCycle) {
            if (mIsRunning) {
                mIsRunning = false;
                // Called on the send thread itself, clearing the flag is enough and the loop ends
                // after the current pass; any other thread calls notifyQueueLock and then joins.
                if (!Thread.currentThread().equals(mSendThread)) {
                    try {
                        mClientState.notifyQueueLock();
                        mSendThread.join();
                    } catch (InterruptedException e) {
                        CommandsCallback.joinAfterInterrupt(mSendThread);
                    }
                }
            }
            // Outside the if, so the reference is cleared even when the sender was not running.
            mSendThread = null;
        }
    }


}
