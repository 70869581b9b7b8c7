/*
 * Adds the trace id that OkHttp4Interceptor recorded for this call as a request header, then
 * passes the request down the OkHttp chain; when no header is added, a rebuilt copy of the
 * original request proceeds.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttp4TraceInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Call call = chain.call();
        String traceId = OkHttp4Interceptor.getInstance().getTraceId(call);

        Request.Builder newBuilder = null;
        // An empty or null trace id, or a null or untraced URL, sends a rebuilt copy of the
        // request without the header.
        if (TextUtils.isEmpty(traceId)) {
            newBuilder = request.newBuilder();
        } else {
            HttpUrl httpUrl = request.url();
            if (httpUrl != null && FilterHandler.getInstance().shouldTrace(httpUrl.toString())) {
                // header() replaces any value already set under this name rather than adding a
                // second one.
                newBuilder = request.newBuilder().header("EagleEye-TraceId", traceId);
            } else {
                newBuilder = request.newBuilder();
            }
        }

        return chain.proceed(newBuilder.build());
    }
}
