/*
 * Thin public client that forwards its calls to one ClientCommands built around the given ping
 * sender, which owns connection state, the outbound queue and the socket. Connecting with a
 * listener first rejects any state other than disconnected, throwing the matching
 * WebSocketException reason code. Callbacks and messages are passed straight through.
 */
package com.alibaba.sdk.client;

import com.alibaba.sdk.client.exception.ExceptionHelper;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.internal.ClientCommands;
import com.alibaba.sdk.client.internal.IWebSocketAsyncClient;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;

public class WebSocketAsyncClient implements IWebSocketAsyncClient {
    private ClientCommands mClientCommands;

    public WebSocketAsyncClient(WebSocketPingSender pingSender) {
        this.mClientCommands = new ClientCommands(pingSender);
    }

    /**
     * Passes no listener and skips the checks below, but ClientCommands.connect still rejects a
     * client that is not disconnected.
     */
    public void connect(WebSocketConnectOptions options) {
        this.mClientCommands.connect(options, null);
    }

    public void connect(WebSocketConnectOptions options, IWebSocketActionListener listener)
            throws WebSocketException {
        // Each rejected state maps to its own reason code, so the caller can tell an open link
        // from one still opening, closing or closed.
        if (this.mClientCommands.isConnected()) {
            throw ExceptionHelper.createWebSocketException(WebSocketException.REASON_CODE_CLIENT_CONNECTED);
        }
        if (this.mClientCommands.isConnecting()) {
            throw new WebSocketException(WebSocketException.REASON_CODE_CONNECT_IN_PROGRESS);
        }
        if (this.mClientCommands.isDisconnecting()) {
            throw new WebSocketException(WebSocketException.REASON_CODE_CLIENT_DISCONNECTING);
        }
        if (this.mClientCommands.isClosed()) {
            throw new WebSocketException(WebSocketException.REASON_CODE_CLIENT_CLOSED);
        }
        this.mClientCommands.connect(options, listener);
    }

    public void setCallback(WebSocketCallback callback) {
        if (this.mClientCommands != null) {
            this.mClientCommands.setCallback(callback);
        }
    }

    /**
     * If the client is not connected, the message is dropped and a given listener receives
     * onFailure with REASON_CODE_CLIENT_NOT_CONNECTED.
     */
    public void sendMessage(WebSocketWireMessage message, IWebSocketActionListener listener) {
        if (this.mClientCommands != null) {
            this.mClientCommands.sendNoWait(message, listener);
        }
    }

    public void disconnect() {
        this.mClientCommands.disconnect();
    }

    public boolean isConnected() {
        return this.mClientCommands.isConnected();
    }

    public void close() {
    }
}
