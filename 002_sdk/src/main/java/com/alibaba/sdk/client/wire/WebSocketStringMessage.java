package com.alibaba.sdk.client.wire;

/**
 * Text message: the sender writes its content as one text frame, and each text frame received
 * arrives as one of these.
 */
public class WebSocketStringMessage extends WebSocketWireMessage {
    private String mContent;

    public WebSocketStringMessage(String content) {
        this.mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
