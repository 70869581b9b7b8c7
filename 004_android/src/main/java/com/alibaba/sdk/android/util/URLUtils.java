package com.alibaba.sdk.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Changes to a URL's query that keep the rest of the URL as it is. */
public final class URLUtils {

    private URLUtils() {
    }

    /**
     * The URL with the query parameter key set to value, encoded in charset: its first occurrence
     * is replaced in place (later ones are dropped), or it is added at the end of the query.
     */
    public static String changeQueryValue(String url, String key, String value, String charset) {
        String encoded;
        try {
            encoded = URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String base = hash < 0 ? url : url.substring(0, hash);
        int question = base.indexOf('?');
        StringBuilder result = new StringBuilder(question < 0 ? base : base.substring(0, question));
        char separator = '?';
        boolean set = false;
        if (question >= 0) {
            for (String pair : base.substring(question + 1).split("&")) {
                boolean isKey = pair.equals(key) || pair.startsWith(key + "=");
                if (pair.isEmpty() || isKey && set) {
                    continue;
                }
                result.append(separator).append(isKey ? key + "=" + encoded : pair);
                set |= isKey;
                separator = '&';
            }
        }
        if (!set) {
            result.append(separator).append(key).append('=').append(encoded);
        }
        return result.append(fragment).toString();
    }
}
