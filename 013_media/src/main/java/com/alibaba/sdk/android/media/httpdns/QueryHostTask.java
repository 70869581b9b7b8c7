/*
 * Performs one HTTP lookup of a host against the resolver service and turns the JSON reply into a
 * HostObject. call runs doQuery on HttpDNS's pool thread. On HTTP 200 it reads "host", "ttl" and
 * the first entry of "ips", stamps the query time in seconds, and inserts the result into
 * HttpDnsCache before returning it. Any other status, an empty body or an exception yields null,
 * and failures are only logged.
 */
package com.alibaba.sdk.android.media.httpdns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import com.alibaba.sdk.android.util.HttpDNSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 访问域名httpdns查询
 * 
 */
final class QueryHostTask implements Callable<HostObject> {
    /**
     * 查询域名
     */
    private String host;
    /**
     * 是否重试(最多重试一次)
     */
    private boolean retry = false;

    /**
     * 一次httpdns查询封装
     * 
     * @param str
     */
    public QueryHostTask(String str) {
        host = str;
    }

    private HostObject doQuery() {
            // The loop repeats only while retry is true, and it clears retry before repeating, so
            // there is at most one extra attempt.
            for (;;) {
                try {
                    String serverUrl = "http://203.0.113.10/d?host=" + host;
                    HttpDNSLogger.debug("[QueryHostTask.call] - buildUrl: " + serverUrl);
                    // the settings point the resolver's address at this machine (host.203.0.113.10)
                    HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(serverUrl, null);
                    connection.setUseCaches(true);
                    connection.setDoOutput(false);
                    // Connecting and reading are each limited to 10 seconds.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // The status is read first, and readResponse falls back to the error stream,
                    // so the body of a failed request can still be parsed for a "code".
                    int responseCode = connection.getResponseCode();
                    String responseContent = readResponse(connection);
                    if (200 == responseCode) {
                        HttpDNSLogger.debug("[QueryHostTask.call] - success code: " + responseCode + ", message: "
                                + responseContent);
                        if (null == responseContent || responseContent.length() == 0) {
                            return null;
                        }
                        JSONObject hostObj = new JSONObject(responseContent);
                        String hostName = hostObj.optString("host", null);
                        // Without a host field nothing is cached and the caller gets null.
                        if (null == hostName) {
                            return null;
                        }
                        // TTL is in seconds and defaults to 60. An entry queried at time 1000
                        // counts as expired once the clock passes 1060.
                        long ttl = hostObj.optLong("ttl", 60L);
                        JSONArray ipList = hostObj.optJSONArray("ips");
                        String ip;
                        if (null == ipList) {
                            ip = null;
                        } else {
                            // Only the first IP is used. A missing or empty "ips" array leaves ip
                            // null, but the HostObject is still built and cached.
                            ip = ipList.optString(0, null);
                        }
                        HttpDNSLogger.debug("[QueryHostTask.call] - resolve host:" + hostName + " ip:" + ip + " ttl:"
                                + ttl);
                        HostObject queryResult = new HostObject();
                        queryResult.setHostName(hostName);
                        queryResult.setTtl(ttl);
                        queryResult.setIp(ip);
                        // Seconds, matching HostObject.isExpired, which divides the current
                        // millisecond time by 1000.
                        queryResult.setQueryTime(System.currentTimeMillis() / 1000);
                        // Cached from the pool thread, so an asyncResolve caller that received
                        // null can hit on a later call. A failed insert does not change the
                        // returned result.
                        HttpDnsCache.getInstance().insert(queryResult);
                        return queryResult;
                    } else {
                        String httpResponseCode = null;
                        if (null != responseContent && responseContent.length() != 0) {
                            // A body that is not JSON throws JSONException here, which the catch
                            // below logs, and the query returns null.
                            JSONObject errJson = new JSONObject(responseContent);
                            httpResponseCode = errJson.optString("code", null);
                        }
                        HttpDNSLogger.warn("[QueryHostTask.call] - failed code: " + responseCode + ", message: "
                                + httpResponseCode);
                    }
                } catch (Exception e) {
                    if (HttpDNSLogger.isEnabled()) {
                        e.printStackTrace();
                    }
                }
                if (!retry) {
                    break;
                }
                retry = false;
            }
        return null;
    }

    private static String readResponse(HttpURLConnection connection) throws Exception {
        // 读取response
        InputStream in;
        StringBuilder sb = new StringBuilder();
        // For error statuses getInputStream throws, so the error stream is read instead. If that
        // stream is null too, the result is an empty string.
        try {
            in = connection.getInputStream();
        } catch (Exception e) {
            in = connection.getErrorStream();
            HttpDNSLogger.debug("[QueryHostTask.getResponseContent] - Exception: " + e.toString());
        }
        if (null != in) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = "";
                // Lines are joined without separators, which is fine for a single JSON object.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                HttpDNSLogger.debug("[QueryHostTask.getResponseContent] - Exception: " + e.toString());
            } finally {
                // An exception from close is not caught here and propagates to doQuery, where it
                // is logged.
                in.close();
                if (null != reader) {
                    reader.close();
                }
            }
        }
        return sb.toString();
    }

    @Override
    public final HostObject call() throws Exception {
        // Runs on an HttpDNS pool thread. The returned value becomes the Future result that
        // resolve waits for.
        return doQuery();
    }

}
