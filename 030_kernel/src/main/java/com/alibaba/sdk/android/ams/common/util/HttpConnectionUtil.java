/*
 * Builds form-encoded HTTP requests and reads their text replies: callers call openConnection,
 * then readContent on the connection it returns. Connections are made by HttpDNSUtils with the
 * kernel's app context, and both directions use UTF-8.
 */
package com.alibaba.sdk.android.ams.common.util;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.sdk.android.util.HttpDNSUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/** Form requests to the mobile services' servers, through the kernel's name resolution. */
public class HttpConnectionUtil {

    /** Sends params as a form (in the query for GET, the body otherwise) and gives the connection to read. */
    public static HttpURLConnection openConnection(String url, Map<String, String> params, String method) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Pairs are joined with & in map order, keys and values URL-encoded, and a null value
            // is sent empty; e.g. {a=1, b="x y"} gives "a=1&b=x+y".
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        boolean get = "GET".equals(method);
        HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(
                get ? url + (url.contains("?") ? "&" : "?") + form : url, AmsGlobalHolder.getAndroidAppContext());
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // For other methods the form is the body. setRequestMethod and the timeouts must come
        // before getOutputStream, which begins the request.
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    /** The body of a 200 reply, or null. */
    public static String readContent(HttpURLConnection connection) throws IOException {
        // Any status other than 200 gives null, and the body is not read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // Stops at the end of the stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
