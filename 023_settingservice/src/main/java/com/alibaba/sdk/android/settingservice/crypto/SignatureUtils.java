/*
 * Produces a lowercase hex HMAC-SHA1 signature of text or bytes under a string key, and returns
 * null instead of throwing on any failure. The String overload encodes the text as UTF-8 and hands
 * it to the byte overload. That overload builds the key from the key string's UTF-8 bytes and
 * hex-encodes the digest through toHex.
 */
package com.alibaba.sdk.android.settingservice.crypto;

import android.text.TextUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具类（HMAC-SHA1）
 */
public class SignatureUtils {

    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, so the hex output is always lowercase.
     */
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * 计算签名，如果有错误直接返回null
     */
    public static String sign(String text, String key){
        try {
            return sign(text.getBytes("utf-8"), key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String sign(byte[] bytes, String key){

        // A null byte array or a null or empty key returns null before any Mac work.
        if(null == bytes ||TextUtils.isEmpty(key)) {
            return null;
        }

        char[] result;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA1");
            mac.init(signingKey);
            result = toHex(mac.doFinal(bytes));
        } catch (Exception e) {
            return null;
        }
        if (null != result) {
            return new String(result);
        }
        return null;
    }

    /**
     * 字节数组转16进制
     */
    private static char[] toHex(byte[] data) {
        final int len = data.length;
        // Two chars per byte, so a 20-byte HMAC-SHA1 digest becomes 40 characters.
        char[] out = new char[len << 1];
        int i = 0;
        for(int j = 0;j < len;j++) {
            // Masking before the unsigned shift avoids sign extension: byte 0xA5 (-91) gives index
            // 10 ('a') here and index 5 ('5') on the next line.
            out[i++] = hexDigits[(0xf0 & data[j]) >>> 4];
            out[i++] = hexDigits[0x0f & data[j]];
        }
        return out;
    }

}
