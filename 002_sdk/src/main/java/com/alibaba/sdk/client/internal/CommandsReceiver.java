/*
 * Connects the async library's WebSocket to ClientState. start registers a pong callback and a
 * text callback. Each text frame is wrapped in a WebSocketStringMessage and passed on, and each
 * pong's text is passed on directly. stop unregisters both callbacks and drops every reference, so
 * calling start after stop would dereference a null socket.
 */
package com.alibaba.sdk.client.internal;

import android.util.Log;

import com.alibaba.sdk.client.wire.WebSocketStringMessage;
import com.koushikdutta.async.http.WebSocket;

public class CommandsReceiver {
    private static final String TAG = "WebSocket";
    private ClientCommands mClientCommands;
    private WebSocket mWebSocket;
    private ClientState mClientState;

    private WebSocket.PongCallback mPongCallback = new WebSocket.PongCallback() {
        @Override
        public void onPongReceived(String response) {
            Log.d(TAG, "received websocket pong message: " + response);
            // Delivers the pong text unchanged to ClientState.
            mClientState.notifyReceivedPong(response);
        }
    };

    private WebSocket.StringCallback mStringCallback = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String s) {
            Log.d(TAG, "received websocket string message: " + s);
            WebSocketStringMessage message = new WebSocketStringMessage(s);
            mClientState.notifyReceivedMsg(message);
        }
    };

    public CommandsReceiver(ClientState clientState,ClientCommands clientCommands, WebSocket webSocket){
        mClientCommands = clientCommands;
        mClientState = clientState;
        mWebSocket = webSocket;
    }

    public void start(){
        mWebSocket.setPongCallback(mPongCallback);
        mWebSocket.setStringCallback(mStringCallback);
    }

    /**
     * Unregistering before clearing mClientState keeps a late frame from reaching callbacks that
     * would then dereference a null state.
     */
    public void stop(){
        mWebSocket.setPongCallback(null);
        mWebSocket.setStringCallback(null);
        mWebSocket = null;
        mClientCommands = null;
        mClientState = null;
    }
}
