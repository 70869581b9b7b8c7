package com.alibaba.sdk.android.settingservice.crypto;

import java.security.MessageDigest;

/** MD5 of bytes in lower-case hex; "" when it can't be made. */
public class HashUtils {

    public static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
