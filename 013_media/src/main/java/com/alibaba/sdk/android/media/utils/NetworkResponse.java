/*
 * Captures an HttpURLConnection's result in final fields at construction: the status code, the
 * first value of each named header, and the body bytes, which come from the error stream for
 * failing statuses. isOk and getStrBody interpret these fields. useHttpDNS is the one mutable
 * field, which HttpUtils sets after an accepted HttpDNS attempt.
 */
package com.alibaba.sdk.android.media.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**为封装的简单http请求中的response,用来存放请求返回的数据*/
public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    /** 标记此次http请求使用HTTPDNS通道请求 */
    public boolean useHttpDNS;

    public NetworkResponse(HttpURLConnection con) throws Exception{
        // getResponseCode sends the request if it has not gone yet, so connect and read timeouts
        // surface here; the body is read last and consumes the stream.
        this.statusCode = con.getResponseCode();
        this.headers = parseHeaders(con);
        this.data = getData(con);

        this.useHttpDNS = false;
    }

    private byte[] getData(HttpURLConnection urlCon) throws Exception{
        InputStream input = null;
        try {
            // 如果调用getInputStream抛异常,则调用getErrorStream.
            input = urlCon.getInputStream();
        } catch (IOException ioe) {
            // getInputStream throws for error statuses such as 404, so the body then comes from
            // the error stream; that stream may be null, which gives null data.
            input = urlCon.getErrorStream();
        }
        if (input != null) {
            // toBytes closes the stream and returns null when a read fails.
            return IoUtils.toBytes(input);
        }
        return null;
    }

    /**
     * Returns a list of headers returned in this response.
     */
    private static Map<String, String> parseHeaders(HttpURLConnection urlCon) {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : urlCon.getHeaderFields().entrySet()) {
            String key = header.getKey();
            // Skips the null key that HttpURLConnection uses for the status line.
            if (StringUtils.isBlank(key)) {
                continue;
            }

            List<String> list = header.getValue();
            if (list != null) {
                // Only the first value of a repeated header is kept.
                responseHeaders.put(key, list.get(0));
            }
        }
        return responseHeaders;
    }


    public boolean isOk(){
        // True only for 200 to 299.
        return statusCode >= 200 && statusCode < 300;
    }

    public String getStrBody(){
        if (data != null){
            try {
                return new String(data,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                MediaLog.printStack(e);
                return null;
            }
        }

        return null;
    }


    /**
     * 解析返回的json字符串，并返回key值对应的value
     * @param key json属性的值
     * @param jsonStr json字符串
     * @return key值对应的value，不存在时返回空字符串，解析异常时返回null
     */
    public static String parseValueFromJson(String jsonStr, String key) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optString returns an empty string for an absent key and turns non-string values into
            // text; for example, 5 becomes "5".
            return jsonObj.optString(key);
        } catch (JSONException e) {
            return null;
        }

    }

}
