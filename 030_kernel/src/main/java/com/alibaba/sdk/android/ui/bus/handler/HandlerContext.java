/*
 * Wraps a UI-bus request for handler actions. The constructor copies the request's activity and
 * web view into public fields and turns its "ui_contextParams" extra into a string map that
 * handlers can read and change. Scenario, query parameters and extras are read from the request on
 * each call.
 */
package com.alibaba.sdk.android.ui.bus.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.sdk.android.ui.bus.UIBusRequest;

import java.util.HashMap;
import java.util.Map;

/** A request as a handler sees it; the context parameters are a copy of the request's, as strings. */
public class HandlerContext {

    public Activity activity;
    public WebView webView;
    private final UIBusRequest request;
    private final HashMap<String, String> contextParameters = new HashMap<String, String>();

    public HandlerContext(UIBusRequest request) {
        this.request = request;
        this.activity = request.activity;
        this.webView = request.webView;
        Object params = getExtraParameter("ui_contextParams");
        // A missing or non-Map extra leaves the map empty. Entries with null values are dropped,
        // so their keys read as absent, and String.valueOf turns a null key into "null".
        if (params instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                if (entry.getValue() != null) {
                    contextParameters.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    public int getScenario() {
        return request.scenario;
    }

    public String getQueryParameter(String key) {
        try {
            // Uri.parse does not reject malformed input, but getQueryParameter throws for an
            // opaque URI such as "mailto:x", and that case returns null here.
            return Uri.parse(request.url).getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    public String getContextParameter(String key) {
        return contextParameters.get(key);
    }

    public void setContextParameter(String key, String value) {
        contextParameters.put(key, value);
    }

    /** The context parameters themselves (a HashMap, so Serializable). */
    public Map<String, String> getContextParameters() {
        // The live map is returned, so changes made through it show up in getContextParameter.
        return contextParameters;
    }

    public Object getExtraParameter(String key) {
        return request.extraParams == null ? null : request.extraParams.get(key);
    }
}
