/*
 * Blocking HTTP GET helper for the resolver. httpGet opens a connection through the shared URL
 * helper, applies the configured timeouts and caller headers, and reads the reply body into a
 * caller-supplied buffer. It returns the HTTP status, or NOTSUCCESS when no connection is obtained
 * or the request throws. It also counts 403 and 400 replies in the shared failure counter, so
 * repeated rejections eventually stop queries.
 */
package com.alibaba.sdk.android.httpdns.util;

import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.util.HttpDNSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * http请求类
 */
public class HttpTools {
    // http 状态
    /**
     * 成功状态
     */
    public static final int SUCCESS = 200;
    /**
     * 拒绝访问
     */
    public static final int ACCESSERROR403 = 403;
    /**
     * 参数错误
     */
    public static final int ARGUMENTERROR400 = 400;
    /**
     * 失败状态
     */
    public static final int NOTSUCCESS = -200;


    /**
     * httpGet 以Get方式发起请求
     *
     * @param urlStr 请求url
     * @return http状态码，出错时为NOTSUCCESS
     * @throws IOException
     */
    public static int httpGet(String urlStr, HashMap<String, String> headers, StringBuffer answer) throws IOException {
        HttpDnsArgs httpDnsArgs = HttpDnsArgs.getInstance();
        HttpURLConnection conn = null;
        int httpCode = -1;
        try {
            HttpDnsLog.Logi("httpdns", "request : " + urlStr);
            conn = HttpDNSUtils.getHttpURLConnection(urlStr, null);
            // A missing connection is reported as NOTSUCCESS without touching the failure counter.
            if (conn == null) {
                return HttpTools.NOTSUCCESS;
            }
            conn.setRequestMethod("GET");// 提交模式
            conn.setConnectTimeout(httpDnsArgs.getHttpDnsConnectionTimeout());// 连接超时 单位毫秒
            conn.setReadTimeout(httpDnsArgs.getHttpDnsRequestTimeout());// 读取超时 单位毫秒
            // Requests a non-persistent connection, and the finally block disconnects on every
            // path.
            conn.setRequestProperty("Connection", "close");
            conn.setInstanceFollowRedirects(true);// 自动处理重定向

            if (headers != null) {
                for (Map.Entry<String, String> m : headers.entrySet()) {
                    conn.setRequestProperty(m.getKey(), m.getValue());
                }
            }
            // getResponseCode sends the request, so every request property must be set above this
            // line.
            httpCode = conn.getResponseCode();
            HttpDnsLog.Logi("httpdns", "response code : " + Integer.toString(httpCode));
            // Only 200 reads from the normal stream and 403 reads from the error stream; all other
            // codes leave answer unchanged.
            if (httpCode == SUCCESS) {
                inputStream2Str(conn.getInputStream(), answer);
            } else if (httpCode == ACCESSERROR403) {
                inputStream2Str(conn.getErrorStream(), answer);
                // 403 and 400 both count as failures; other non-200 codes are returned without
                // being counted.
                HttpDnsArgs.getInstance().failCountInc();
                HttpDnsLog.Loge("httpdns", answer.toString());
            } else if (httpCode == ARGUMENTERROR400) {
                HttpDnsArgs.getInstance().failCountInc();
            }
            return httpCode;
        } catch (AssertionError e) {
            HttpDnsLog.Loge("httpdns", "libcore bug");
            return HttpTools.NOTSUCCESS;
        } catch (Exception e) {
            HttpDnsLog.Loge("httpdns", "catch Exception" + e.toString());
            return HttpTools.NOTSUCCESS;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * inputStream2Str 将inputStream内容追加到answer
     *
     * @param is     输入流
     * @param answer 输出内容
     */
    public static void inputStream2Str(InputStream is, StringBuffer answer)
            throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        if (answer == null) {
            return;
        }

        try {
            String line;
            // readLine drops line terminators, so a multi-line body is appended as one joined
            // string.
            while ((line = in.readLine()) != null) {
                answer.append(line);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the reader also closes the stream it wraps.
            in.close();
        }
    }
}
