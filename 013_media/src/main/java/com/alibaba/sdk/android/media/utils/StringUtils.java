/*
 * Null-tolerant string helpers: emptiness and blank checks, number parsing that falls back to
 * zero, lowercase key joining, URL prefix checks, UUID generation, length-capped sanitizing and
 * UTF-8 encoding.
 */
package com.alibaba.sdk.android.media.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class StringUtils {


    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Blank means null, empty, or made only of characters that Character.isWhitespace accepts.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((!Character.isWhitespace(str.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null and unparsable text both give 0, so a caller cannot tell them apart from a real "0";
     * the long and int parsers below follow the same rule.
     */
    public static float parserFloat(String floatStr) {
        float val = 0.0f;
        if (floatStr == null) {
            return val;
        }
        try {
            val = Float.parseFloat(floatStr);
        } catch (NumberFormatException e) {
            val = 0.0f;
        }
        return val;
    }
    public static long parserLong(String longStr) {
        long val = 0l;
        if (longStr == null) {
            return val;
        }
        try {
            val = Long.parseLong(longStr);
        } catch (NumberFormatException e) {
            val = 0l;
        }
        return val;
    }
    public static int parserInt(String intStr) {
        int val = 0;
        if (intStr == null) {
            return val;
        }
        try {
            val = Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            val = 0;
        }
        return val;
    }

    /**
     * Trims both keys, joins them with '$' and lowercases the result: " Foo " and "Bar" give
     * "foo$bar". Returns null if either key is blank.
     */
    public static String concatStr2LowerCase(String key1, String key2) {

        if (isBlank(key1) || isBlank(key2)) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(key1.trim());
        stringBuilder.append("$");
        stringBuilder.append(key2.trim());
        String lowerCase = stringBuilder.toString().toLowerCase();

        return lowerCase;

    }
    /**
     * Only the case-sensitive prefix is checked, so an "https" URL also passes here.
     */
    public static boolean isHttpUrl(String url) {
        return url != null && url.length() > 0 && url.startsWith("http");
    }
    public static boolean isHttpsUrl(String url) {
        return url != null && url.length() > 0 && url.startsWith("https");
    }

    public static String getUUID(){
        String uuid = UUID.randomUUID().toString();
        // Removing the four hyphens turns the 36-character UUID text into 32 hex characters.
        return uuid.replaceAll("-", "");
    }
    private static final int MAX_LENGTH = 128;
    /**
     * Null or empty input comes back unchanged. Longer text keeps only its last 128 characters,
     * and then every non-word character and underscore is removed: "a-b_c.1" becomes "abc1".
     */
    public static String strFormat(String txt) {
        if (TextUtils.isEmpty(txt)) return txt;
        int _len = txt.length();
        if (_len > MAX_LENGTH) txt = txt.substring(_len - MAX_LENGTH);
        return txt.replaceAll("[\\W]", "").replaceAll("_", "");
    }

    public static byte[] utf8Bytes(String name) {
        try {
            return name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. A
            // null name still throws NullPointerException.
            throw new AssertionError(e);
        }
    }
}
