package com.alibaba.sdk.android.util;

/** The ttid that the SDK's web traffic carries (TraceHelper.webTTID, the app's user tracker id). */
public final class TTIDUtils {

    private TTIDUtils() {
    }

    /** The URL with its ttid parameter set to the SDK's; unchanged when there is none. */
    public static String addTtid(String url) {
        if (url == null || TraceHelper.webTTID == null) {
            return url;
        }
        return URLUtils.changeQueryValue(url, "ttid", TraceHelper.webTTID, "UTF-8");
    }
}
