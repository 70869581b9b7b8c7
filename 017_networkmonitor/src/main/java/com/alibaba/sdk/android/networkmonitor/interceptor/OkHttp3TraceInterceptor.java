/*
 * Interceptor that copies the trace id of the call bound to this thread in OkHttp3Interceptor into
 * a request header, for URLs that FilterHandler.shouldTrace accepts.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttp3TraceInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Null or empty when no call is bound to this thread or it has no record; then no header
        // is added.
        String traceId = OkHttp3Interceptor.getInstance().getTraceId();
        if(!TextUtils.isEmpty(traceId)) {
            boolean hasRKey = false;
            HttpUrl httpUrl = request.url();
            if (httpUrl != null) {
                String url = httpUrl.toString();
                hasRKey = FilterHandler.getInstance().shouldTrace(url);
            }
            if (hasRKey) {
                // header() replaces any earlier value of that name, so the request carries a
                // single trace id.
                request = request.newBuilder().header("EagleEye-TraceId", traceId).build();
            } else {
                // Requests that are not tagged are still rebuilt as a copy before proceeding.
                request = request.newBuilder().build();
            }
        } else {
            request = request.newBuilder().build();
        }
        return chain.proceed(request);
    }

}
