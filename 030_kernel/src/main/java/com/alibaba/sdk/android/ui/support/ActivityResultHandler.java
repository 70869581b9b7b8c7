package com.alibaba.sdk.android.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

/**
 * Handles the result of an activity that an SDK page started, registered with the property
 * "requestCodeKey" (the request code). type says who got the result: CALLBACK_CONTEXT a plain
 * activity, TAE_SDK_ACTIVITY an SDK web page (a BaseWebViewActivity),
 * WEB_VIEW_ACTIVITY_SUPPORT an app's activity with its own web view, WEB_VIEW_PROXY one with a
 * WebViewProxy; extras holds objects by their type (OnActivityResultCallback, WebViewProxy).
 */
public interface ActivityResultHandler {

    int CALLBACK_CONTEXT = 1;
    int TAE_SDK_ACTIVITY = 2;
    int WEB_VIEW_ACTIVITY_SUPPORT = 3;
    int WEB_VIEW_PROXY = 4;

    void onActivityResult(int type, int requestCode, int resultCode, Intent data, Activity activity,
                          Map<Class<?>, Object> extras, WebView webView);
}
