package com.taobao.av.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A started worker thread whose handler passes its messages to the given callback.
 */
public class TBAVThread extends HandlerThread {

    private final Handler mHandler;

    public TBAVThread(String name, Handler.Callback callback) {
        super(name);
        start();
        mHandler = new Handler(getLooper(), callback);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public boolean isWXThreadAlive() {
        return isAlive();
    }
}
