/*
 * On the first getInstance call, lazily creates one HandlerThread and a Handler on its looper.
 * Runnables posted through getHandler run one at a time on that thread, in posting order.
 */
package com.alibaba.sdk.android.networkmonitor.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class BizHandler {
    private volatile Handler handler;

    private BizHandler() {
        HandlerThread ht = new HandlerThread("Network-Monitor-Biz");
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    public static BizHandler getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        final static BizHandler instance = new BizHandler();
    }

    public Handler getHandler() {
        return handler;
    }
}
