/*
 * Sends each result to one of four abstract hooks chosen by type. The callback is looked up once,
 * under OnActivityResultCallback.class, and passed only to the two web-view hooks. The proxy is
 * looked up under WebViewProxy.class only for WEB_VIEW_PROXY.
 */
package com.alibaba.sdk.android.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.sdk.android.webview.BaseWebViewActivity;
import com.alibaba.sdk.android.webview.proxy.WebViewProxy;

import java.util.Collections;
import java.util.Map;

/** Sends a result to the hook for the type of its receiver. */
public abstract class BaseActivityResultHandler implements ActivityResultHandler {

    @Override
    public void onActivityResult(int type, int requestCode, int resultCode, Intent data, Activity activity,
                                 Map<Class<?>, Object> extras, WebView webView) {
        // BaseWebViewActivity passes null, so null is replaced with an empty map. The lookups then
        // run, and hooks never get null. That map is immutable, so a hook that puts into it throws
        // UnsupportedOperationException.
        if (extras == null) {
            extras = Collections.emptyMap();
        }
        // A missing entry gives null. A value of another type under that key throws
        // ClassCastException here, before any hook runs.
        OnActivityResultCallback callback = (OnActivityResultCallback) extras.get(OnActivityResultCallback.class);
        switch (type) {
            case TAE_SDK_ACTIVITY:
                // The cast means a TAE_SDK_ACTIVITY result from an activity that is not a
                // BaseWebViewActivity throws ClassCastException.
                onTaeSDKActivity(requestCode, resultCode, data, (BaseWebViewActivity) activity, extras, webView);
                break;
            case WEB_VIEW_ACTIVITY_SUPPORT:
                onWebViewActivitySupport(requestCode, resultCode, data, activity, extras, callback, webView);
                break;
            case WEB_VIEW_PROXY:
                onWebViewProxyActivitySupport(requestCode, resultCode, data, activity, extras, callback,
                        (WebViewProxy) extras.get(WebViewProxy.class));
                break;
            // CALLBACK_CONTEXT (1) ends up here, and so does any unmatched value such as 0 or 5.
            default:
                onCallbackContext(requestCode, resultCode, data, activity, extras, webView);
        }
    }

    protected abstract void onTaeSDKActivity(int requestCode, int resultCode, Intent data, BaseWebViewActivity activity,
                                             Map<Class<?>, Object> extras, WebView webView);

    protected abstract void onWebViewActivitySupport(int requestCode, int resultCode, Intent data, Activity activity,
                                                     Map<Class<?>, Object> extras, OnActivityResultCallback callback,
                                                     WebView webView);

    protected abstract void onCallbackContext(int requestCode, int resultCode, Intent data, Activity activity,
                                              Map<Class<?>, Object> extras, WebView webView);

    protected abstract void onWebViewProxyActivitySupport(int requestCode, int resultCode, Intent data, Activity activity,
                                                          Map<Class<?>, Object> extras, OnActivityResultCallback callback,
                                                          WebViewProxy webViewProxy);
}
