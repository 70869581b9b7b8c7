/*
 * Static logging helpers over android.util.Log. The d methods write only while ConfigManager.DEBUG
 * is true, and every other writing method writes unconditionally. Overloads without a tag use
 * "AliSDK". Catalogue messages are logged as warnings through String.valueOf, so a null message
 * prints "null".
 */
package com.alibaba.sdk.android.trace;

import android.util.Log;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.message.Message;

/** The kernel's log, over android.util.Log; debug lines only while ConfigManager.DEBUG is set. */
public class AliSDKLogger {

    public static boolean isDebugEnabled() {
        return ConfigManager.DEBUG;
    }

    public static void d(String tag, String msg) {
        if (ConfigManager.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String msg) {
        d("AliSDK", msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void e(String msg, Throwable t) {
        Log.e("AliSDK", msg, t);
    }

    /**
     * Logs at error level with the fixed text "exception", so the throwable's stack trace carries
     * all the detail.
     */
    public static void printStackTraceAndMore(Throwable t) {
        Log.e("AliSDK", "exception", t);
    }

    /**
     * Logs at info level, not debug, so the line appears even while DEBUG is off.
     */
    public static void log(String msg) {
        Log.i("AliSDK", msg);
    }

    /** Logs a catalogue message under tag. */
    public static void log(String tag, Message message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void log(String tag, Message message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }
}
