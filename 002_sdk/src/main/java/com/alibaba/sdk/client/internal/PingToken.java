/*
 * Holds a single mutable IWebSocketActionListener, which is null until setCallback is called.
 */
package com.alibaba.sdk.client.internal;

import com.alibaba.sdk.client.IWebSocketActionListener;

public class PingToken {
    private IWebSocketActionListener mCallback;

    public IWebSocketActionListener getCallback() {
        return mCallback;
    }

    public void setCallback(IWebSocketActionListener mCallback) {
        this.mCallback = mCallback;
    }
}
