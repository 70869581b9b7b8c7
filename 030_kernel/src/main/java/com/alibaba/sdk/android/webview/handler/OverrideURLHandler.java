package com.alibaba.sdk.android.webview.handler;

import android.webkit.WebView;

/** Takes over the loading of the URLs it supports in the SDK's web views. */
public interface OverrideURLHandler {

    boolean isURLSupported(String url);

    /** True when the URL was handled and the web view must not load it. */
    boolean handle(WebView view, String url);
}
