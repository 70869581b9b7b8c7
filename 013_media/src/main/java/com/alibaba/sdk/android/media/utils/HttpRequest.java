package com.alibaba.sdk.android.media.utils;

import java.util.HashMap;

/**
 * One request of HttpUtils: method, URL, headers, body, timeouts and how many times a timed-out
 * request may still be sent again.
 */
class HttpRequest {

    enum Method {
        GET("GET"), POST("POST");

        final String format;

        Method(String format) {
            this.format = format;
        }
    }

    final Method mMethod;
    final String mUrl;
    final HashMap<String, String> mHeaders;
    final ByteArrayEntity mEntity;
    final String mUserAgent;
    final int mReadTimeout;
    final int mConnectTimeout;
    private int mRetryCounts;

    HttpRequest(Method method, String url, HashMap<String, String> headers, ByteArrayEntity entity, String userAgent,
            int readTimeout, int connectTimeout, int retryCounts) {
        mMethod = method;
        mUrl = url;
        mHeaders = headers;
        mEntity = entity;
        mUserAgent = userAgent;
        mReadTimeout = readTimeout;
        mConnectTimeout = connectTimeout;
        mRetryCounts = retryCounts;
    }

    /** True while retries are left; each true uses one up. */
    synchronized boolean isNeedRetry() {
        return mRetryCounts-- > 0;
    }
}
