/*
 * Events an application registers through setCallback: a lost connection with its cause, arriving
 * string, payload or file messages, and a finished delivery.
 */
package com.alibaba.sdk.client;

import com.alibaba.sdk.client.wire.WebSocketFileMessage;
import com.alibaba.sdk.client.wire.WebSocketPayLoadMessage;
import com.alibaba.sdk.client.wire.WebSocketStringMessage;

public abstract interface WebSocketCallback {
    public abstract void connectionLost(Throwable cause);

    public abstract void stringMessageArrived(WebSocketStringMessage message);

    public abstract void payLoadMessageArrived(WebSocketPayLoadMessage message);

    public abstract void fileMessageArrived(WebSocketFileMessage message);

    public abstract void deliveryComplete();
}
