/*
 * Wire message holding a ByteBuffer; CommandsSender sends its remaining bytes and advances the
 * buffer's position while doing so.
 */
package com.alibaba.sdk.client.wire;

import java.nio.ByteBuffer;

public class WebSocketPayLoadMessage extends WebSocketWireMessage{
    private ByteBuffer mPayLoad;

    public ByteBuffer getPayLoad() {
        return mPayLoad;
    }

    public void setPayLoad(ByteBuffer payload) {
        this.mPayLoad = payload;
    }
}
