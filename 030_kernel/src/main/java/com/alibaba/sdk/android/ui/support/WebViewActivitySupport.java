package com.alibaba.sdk.android.ui.support;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** What the SDK does when one of its web views is about to load a URL. */
public class WebViewActivitySupport {

    private static final WebViewActivitySupport INSTANCE = new WebViewActivitySupport();

    public static WebViewActivitySupport getInstance() {
        return INSTANCE;
    }

    /**
     * True when the URL is taken over: by a registered OverrideURLHandler that supports it, by a
     * UI-bus handler for navigation (scenario 2), or because the scenario 2 filters changed it, in
     * which case the changed URL is loaded instead, as it is: loadUrl with headers is not the one
     * that TaeWebView overrides to filter again.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (OverrideURLHandler handler : AlibabaSDK.getAppContext().getServices(OverrideURLHandler.class)) {
            if (handler.isURLSupported(url) && handler.handle(view, url)) {
                return true;
            }
        }
        UIBusRequest request = newRequest(view.getContext(), url, 2);
        request.webView = view;
        if (UIBus.getDefault().execute(request)) {
            return true;
        }
        String filtered = UIBus.getDefault().doFilters(request);
        if (filtered != null && !filtered.equals(url)) {
            view.loadUrl(filtered, Collections.<String, String>emptyMap());
            return true;
        }
        return false;
    }

    /** A request for url from a page, carrying the page's context parameters (its "ui_contextParams" extra). */
    public static UIBusRequest newRequest(Context context, String url, int scenario) {
        UIBusRequest request = new UIBusRequest();
        request.url = url;
        request.scenario = scenario;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            request.activity = activity;
            Object params = activity.getIntent() == null ? null : activity.getIntent().getSerializableExtra("ui_contextParams");
            request.extraParams = new HashMap<String, Object>(Collections.singletonMap("ui_contextParams", params));
        }
        return request;
    }
}
