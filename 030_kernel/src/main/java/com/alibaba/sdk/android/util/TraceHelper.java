package com.alibaba.sdk.android.util;

/** Trace identifiers: webTTID, the ttid of the SDK's web traffic (the app's user tracker id). */
public class TraceHelper {

    public static String webTTID;
}
