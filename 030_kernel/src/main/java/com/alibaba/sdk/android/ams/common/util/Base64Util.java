package com.alibaba.sdk.android.ams.common.util;

import android.util.Base64;

/** Base64 on one line, as the servers take it. */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
