/*
 * Adds the current trace id as an EagleEye-TraceId header to outgoing OkHttp 2 requests whose URL
 * FilterHandler accepts; every other request goes on as an unmodified rebuilt copy.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;

/**
 * 为http请求注入TraceId
 */
class TraceIdInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request newRequest;
        String traceId = OkHttp2Interceptor.getInstance().getTraceId();
        if (!TextUtils.isEmpty(traceId)) {
            URL url = original.url();
            if (null != url) {
                // header() replaces any existing EagleEye-TraceId value rather than adding a
                // second one; this check is reached only with a non-empty trace id and a non-null
                // URL.
                if (FilterHandler.getInstance().shouldTrace(url.toString())) {
                    newRequest = original.newBuilder().header("EagleEye-TraceId", traceId).build();
                } else {
                    newRequest = original.newBuilder().build();
                }
            } else {
                newRequest = original.newBuilder().build();
            }
        } else {
            newRequest = original.newBuilder().build();
        }
        return chain.proceed(newRequest);
    }
}
