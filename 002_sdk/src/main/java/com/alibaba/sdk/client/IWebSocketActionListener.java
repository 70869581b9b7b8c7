/*
 * Reports how an asynchronous action ended: success, or failure with its cause.
 */
package com.alibaba.sdk.client;

public abstract interface IWebSocketActionListener {
    public abstract void onSuccess();

    public abstract void onFailure(Throwable cause);
}
