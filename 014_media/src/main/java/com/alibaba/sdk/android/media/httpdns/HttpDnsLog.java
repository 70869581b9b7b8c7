/*
 * Gates HttpDNS debug and warning output to Android Log behind one static flag, off by default,
 * which setDebug turns on or off for all callers.
 */
package com.alibaba.sdk.android.media.httpdns;

import android.util.Log;

/**
 * 内部日志输出一定要用下面这几个方法
 */
final class HttpDnsLog {
    private static boolean debugEnabled = false;

    public static void setDebug(boolean debugEnable) {
        debugEnabled = debugEnable;
    }

    public static boolean isDebug () {
        return debugEnabled;
    }

    protected static void logDebug(String msg) {
        if (debugEnabled) {
            Log.d("HttpDNS", msg);
        }
    }

    protected static void logWarn(String msg) {
        if (debugEnabled) {
            Log.w("HttpDNS", msg);
        }
    }

}
