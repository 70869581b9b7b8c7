/*
 * Client contract: connect with options, disconnect, close, register a callback, and query
 * connection state and server URI.
 */
package com.alibaba.sdk.client;

public abstract interface IWebSocketClient {
    public abstract void connect(WebSocketConnectOptions options);

    public abstract void disconnect();

    public abstract void setCallback(WebSocketCallback callback);

    public abstract boolean isConnected();

    public abstract String getServerURI();

    public abstract void close();
}
