/*
 * Sends form-encoded POSTs. encodeRequest builds the body from a map. post writes it through a
 * connection from HttpDNSUtils, which may reach a mapped address, then reads the whole reply as
 * UTF-8.
 */
package com.alibaba.sdk.android.util;

import com.alibaba.sdk.android.AlibabaSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/** Form requests over HTTP. */
public class HttpHelper {

    /** "k1=v1&k2=v2" with keys and values URL-encoded in UTF-8, in the map's order. */
    public static String encodeRequest(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Pairs with a null key or value are left out. For example, {a=1, b=null, c="x y"}
                // gives "a=1&c=x+y", because URLEncoder writes a space as +.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // The separator goes only before a pair that follows one already written, so
                // skipped entries leave no stray &.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected. It is rethrown
            // unchecked so that the method signature does not declare it.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Posts params as a form to url and returns the reply's body; a status other than 200 throws. */
    public static String post(Map<String, ?> params, String url) throws IOException {
        HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(url,
                AlibabaSDK.getAppContext().getAndroidContext());
        try {
            // Allows 15 seconds each for connecting and for reading. A timeout reaches the caller
            // as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(encodeRequest(params).getBytes("UTF-8"));
            out.close();
            // The body is written and closed first. getResponseCode then waits for the reply's
            // status line.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4 KB chunks into memory until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the non-200 throw.
            connection.disconnect();
        }
    }
}
