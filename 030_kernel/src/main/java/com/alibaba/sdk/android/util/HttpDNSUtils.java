package com.alibaba.sdk.android.util;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections with the kernel's name resolution: a host that the settings map
 * ("host.<name>=<scheme>://<address>:<port>") is reached at that address, with its own name in the
 * Host header; any other host is resolved as usual.
 */
public class HttpDNSUtils {

    public static HttpURLConnection getHttpURLConnection(String url, Context context) throws IOException {
        URL target = new URL(url);
        String mapped = AlibabaSDK.getGlobalProperty("host." + target.getHost());
        if (mapped == null) {
            return (HttpURLConnection) target.openConnection();
        }
        URL base = new URL(mapped);
        String file = target.getFile();
        HttpURLConnection connection = (HttpURLConnection) new URL(base.getProtocol(), base.getHost(), base.getPort(),
                file).openConnection();
        connection.setRequestProperty("Host", target.getHost());
        return connection;
    }
}
