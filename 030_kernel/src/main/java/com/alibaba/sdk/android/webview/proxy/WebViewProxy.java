package com.alibaba.sdk.android.webview.proxy;

/** An app's own web view, as a result handler is given it. */
public interface WebViewProxy {
}
