package com.alibaba.sdk.android.httpdns.util;

import android.util.Log;

import com.alibaba.sdk.android.trace.AliSDKLogger;

/** HTTP DNS log over android.util.Log; debug lines and stack traces only while the kernel's debug log is on. */
public class HttpDnsLog {

    public static boolean isEnable() {
        return AliSDKLogger.isDebugEnabled();
    }

    public static void Logd(String tag, String msg) {
        if (isEnable()) {
            Log.d(tag, msg);
        }
    }

    public static void Logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable t) {
        if (isEnable()) {
            Log.e("httpdns", "exception", t);
        }
    }
}
