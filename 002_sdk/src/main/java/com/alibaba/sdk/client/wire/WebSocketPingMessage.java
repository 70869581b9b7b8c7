/*
 * Wire message whose text CommandsSender passes to the socket's ping; the constructor always
 * overwrites the field initializer, including with null.
 */
package com.alibaba.sdk.client.wire;

public class WebSocketPingMessage extends WebSocketWireMessage{

    private String pingContent = "";

    public WebSocketPingMessage(String content) {
        this.pingContent = content;
    }

    public String getPingContent() {
        return pingContent;
    }

    public void setPingContent(String pingContent) {
        this.pingContent = pingContent;
    }
}
