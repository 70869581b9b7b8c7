/*
 * A Binder that carries the WebSocketService instance, so clients bound in the same process can
 * call the service directly.
 */
package com.alibaba.sdk.service;

import android.os.Binder;

/**
 * 服务关联器，关联服务和外观模式的调用者。
 */
public class WebSocketServiceBinder extends Binder {

    private WebSocketService mService;

    public WebSocketServiceBinder(WebSocketService service) {
        mService = service;
    }

    public WebSocketService getService() {
        return mService;
    }
}
