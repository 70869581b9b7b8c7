package com.alibaba.sdk.android.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;

/** The SDK pages' web view client: URLs go through WebViewActivitySupport. */
public class BaseWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return WebViewActivitySupport.getInstance().shouldOverrideUrlLoading(view, url);
    }
}
