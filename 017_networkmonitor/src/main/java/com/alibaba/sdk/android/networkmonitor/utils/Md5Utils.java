/*
 * Computes MD5 digests of byte arrays and renders them as lowercase hexadecimal, two characters
 * per byte.
 */
package com.alibaba.sdk.android.networkmonitor.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    public static char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5HexOrDefault(byte[] data) {
        // Null data, or a runtime without MD5, gives a null digest here, so the fixed 16-character
        // fallback is returned instead of a 32-character hash.
        byte[] digest = md5(data);
        if (digest != null) {
            return bytesToHex(digest);
        } else {
            return "0000000000000000";
        }
    }

    public static byte[] md5(byte[] data) {
        if (data != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(data);
                return digest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String bytesToHex(final byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before the unsigned shift picks the high nibble: byte 0xA3 gives index 10,
            // 'a', and the next line gives index 3, '3'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String md5Hex(byte[] data) {
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // A null array makes update throw, and the catch turns that into a null result.
            mdInst.update(data);
            byte[] md = mdInst.digest();
            char[] hexChar = new char[md.length * 2];
            int k = 0;
            for (byte byte0 : md) {
                // The shift binds tighter than the mask, so the mask clears the sign-extended bits
                // of a negative byte before indexing.
                hexChar[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                hexChar[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            return new String(hexChar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
