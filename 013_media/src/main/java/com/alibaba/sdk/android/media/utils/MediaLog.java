/*
 * Wraps android.util.Log behind one switch: info, debug, warning and stack traces go out only
 * while it is enabled.
 */
package com.alibaba.sdk.android.media.utils;

import android.util.Log;

/**
 * The media SDK's log: off until setEnabled(true) (MediaService.enableLog), errors always go out.
 */
public final class MediaLog {

    private static final String TAG = "MediaSDK";
    /**
     * Volatile, so a setEnabled on one thread is seen by logging on other threads.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStack(Throwable t) {
        if (enabled && t != null) {
            // Logged at warning level under the MediaSDK tag, whatever tag the other calls use.
            Log.w(TAG, t);
        }
    }
}
