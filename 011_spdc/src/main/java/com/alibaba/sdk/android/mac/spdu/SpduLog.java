package com.alibaba.sdk.android.mac.spdu;

import android.util.Log;

import com.alibaba.sdk.android.trace.AliSDKLogger;

/** The CAS client's log over android.util.Log; debug lines and stack traces only while the kernel's debug log is on. */
public class SpduLog {

    public static boolean isPrintLog() {
        return AliSDKLogger.isDebugEnabled();
    }

    public static void Logd(String tag, String msg) {
        if (isPrintLog()) {
            Log.d(tag, msg);
        }
    }

    /** A step of the proxy checks, logged as debug. */
    public static void Logf(String tag, String msg) {
        Logd(tag, msg);
    }

    public static void Logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void Logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, msg);
    }
}
