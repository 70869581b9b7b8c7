package com.alibaba.sdk.android.ui.bus;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Map;

/**
 * A URL given to the UI bus, in a scenario: 1 a URL being built, 2 a navigation inside a web
 * view, 3 an API call ("alisdkui://<api>"). extraParams may hold "ui_contextParams", the page's
 * context parameters.
 */
public class UIBusRequest {

    public Activity activity;
    public WebView webView;
    public String url;
    public String[] preferredHandlers;
    public int scenario;
    public Map<String, Object> extraParams;
}
