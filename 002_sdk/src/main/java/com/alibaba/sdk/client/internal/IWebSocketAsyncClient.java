/*
 * Declares the async client's lifecycle: connect with options, with or without an action listener
 * (only the listener form declares WebSocketException), disconnect, a connection-state query, and
 * close.
 */
package com.alibaba.sdk.client.internal;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketConnectOptions;
import com.alibaba.sdk.client.exception.WebSocketException;

public interface IWebSocketAsyncClient {

    void connect(WebSocketConnectOptions options,IWebSocketActionListener callback) throws WebSocketException;

    void connect(WebSocketConnectOptions options);

    void disconnect();

    boolean isConnected();

    /**
     * Close the client.
     */
    void close();
}
