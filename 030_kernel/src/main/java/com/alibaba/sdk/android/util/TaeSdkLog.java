package com.alibaba.sdk.android.util;

import com.alibaba.sdk.android.trace.AliSDKLogger;

/** The log of the SDK's UI and web parts; the same lines as the kernel's log. */
public class TaeSdkLog {

    public static boolean isLogEnabled() {
        return AliSDKLogger.isDebugEnabled();
    }

    public static void d(String tag, String msg) {
        AliSDKLogger.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        AliSDKLogger.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        AliSDKLogger.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        AliSDKLogger.e(tag, msg);
    }

    public static void printStackTraceAndMore(Throwable t) {
        AliSDKLogger.printStackTraceAndMore(t);
    }
}
