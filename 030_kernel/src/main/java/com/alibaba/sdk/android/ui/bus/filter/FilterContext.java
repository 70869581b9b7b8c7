/*
 * Carries the URL through one UIBus filter run. Actions read it with getUri or getQueryParameter
 * and replace it with setUri, while extra and context parameters come from the originating
 * request.
 */
package com.alibaba.sdk.android.ui.bus.filter;

import android.net.Uri;

import com.alibaba.sdk.android.ui.bus.UIBusRequest;

import java.util.Map;

/** The URL being filtered, with the request's extra and context parameters. */
public class FilterContext {

    private final UIBusRequest request;
    private String uri;

    public FilterContext(UIBusRequest request, String uri) {
        this.request = request;
        this.uri = uri;
    }

    public Object getExtraParameter(String key) {
        return request.extraParams == null ? null : request.extraParams.get(key);
    }

    public String getContextParameter(String key) {
        Object params = getExtraParameter("ui_contextParams");
        // Context parameters live in the extra parameter "ui_contextParams". If that is missing or
        // is not a Map, the result is null; other values are turned into strings with
        // String.valueOf.
        Object value = params instanceof Map ? ((Map<?, ?>) params).get(key) : null;
        return value == null ? null : String.valueOf(value);
    }

    public String getQueryParameter(String key) {
        try {
            return Uri.parse(uri).getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
