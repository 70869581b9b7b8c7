package com.alibaba.sdk.android.webview.handler;

import android.webkit.WebView;

import com.alibaba.sdk.android.util.TaeSdkLog;

public abstract class AbstractOverrideUrlHandler implements OverrideURLHandler {
    /**
     * 处理URL，抛出的异常由 handle 捕获
     *
     * @param view   WebView 实例
     * @param url 待处理的 url
     * @return 是否已被处理
     */
    public abstract boolean handleWithoutException(WebView view, String url);


    @Override
    public boolean handle(WebView view, String url) {
        // Any Throwable, Errors included, is logged and turned into false, meaning not handled.
        try {
            return handleWithoutException(view, url);
        } catch (Throwable t) {
            TaeSdkLog.printStackTraceAndMore(t);
            return false;
        }
    }
}
