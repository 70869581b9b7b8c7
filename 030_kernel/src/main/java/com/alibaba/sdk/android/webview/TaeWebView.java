package com.alibaba.sdk.android.webview;

import android.content.Context;
import android.webkit.WebView;

import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;

/**
 * The SDK pages' web view. Each URL it loads goes through normalizeURL, which, unless made with
 * extra parameters off, adds them: the UI bus's scenario 1 filters, given the page's context
 * parameters.
 */
public class TaeWebView extends WebView {

    private final boolean extraParameters;

    public TaeWebView(Context context) {
        this(context, true);
    }

    public TaeWebView(Context context, boolean extraParameters) {
        super(context);
        this.extraParameters = extraParameters;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(normalizeURL(url));
    }

    protected String normalizeURL(String url) {
        return extraParameters ? appendExtraParameters(url) : url;
    }

    protected String appendExtraParameters(String url) {
        return UIBus.getDefault().doFilters(WebViewActivitySupport.newRequest(getContext(), url, 1));
    }
}
