package com.alibaba.sdk.android.webview;

/** How an SDK page is to look, as the app asks for it. */
public class UiSettings {
}
