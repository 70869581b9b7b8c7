/*
 * A thin wrapper that sends each message to android.util.Log under a fixed tag.
 */
package com.alibaba.sdk.android.ams.common.logger;

import android.util.Log;

/** The mobile services' log: one logger a tag, over android.util.Log. */
public class AmsLogger {

    private final String tag;

    private AmsLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Builds a new logger on each call; none are cached or shared.
     */
    public static AmsLogger getLogger(String tag) {
        return new AmsLogger(tag);
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
