/*
 * Declares the client for a long-lived WebSocket link. The caller runs init with a Context, then
 * createConnect with options and a control body. After that it can send further control bodies
 * with enterRoom, then disconnect and release.
 */
package com.alibaba.sdk.mns;

import android.content.Context;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.WebSocketConnectOptions;

/**
 * 用于连接到MNS长连服务器的Client。
 */
public interface MNSClient {

    String SCHEMA = "ws";


    String SERVER_URI_MODEL = SCHEMA + "://%1$s/mns";

    void init(Context context);

    void createConnect(WebSocketConnectOptions options, MnsControlBody controlBody, IWebSocketActionListener listener, WebSocketCallback callback);

    void reconnect();

    void enterRoom(MnsControlBody controlBody);

    void disconnect();

    void release();

}
