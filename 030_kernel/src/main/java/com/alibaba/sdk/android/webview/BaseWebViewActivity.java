package com.alibaba.sdk.android.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.ui.support.ActivityResultHandler;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.Collections;

/**
 * An SDK web page: a title over a TaeWebView that loads the "url" extra. Back goes back in the
 * page's history while there is one. The outcome goes to CallbackContext's callback; the results
 * of activities it starts go to the ActivityResultHandler registered for their request code.
 */
public class BaseWebViewActivity extends Activity {

    protected TaeWebView taeWebView;
    protected TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleText = new TextView(this);
        titleText.setTextSize(18);
        titleText.setPadding(24, 24, 24, 24);
        String title = getIntent().getStringExtra("title");
        titleText.setText(title == null ? "" : title);
        layout.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        taeWebView = createTaeWebView();
        taeWebView.setWebViewClient(createWebViewClient());
        taeWebView.setWebChromeClient(createWebChromeClient());
        layout.addView(taeWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            taeWebView.loadUrl(url);
        }
    }

    protected WebViewClient createWebViewClient() {
        return new BaseWebViewClient();
    }

    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
                    titleText.setText(title);
                }
            }
        };
    }

    protected TaeWebView createTaeWebView() {
        return new TaeWebView(this);
    }

    /** Tells the page's callback that it failed with resultCode. */
    public void onFailure(ResultCode resultCode) {
        CommonUtils.onFailure(CallbackContext.tradeProcessCallback, resultCode);
    }

    /** Ends the page with resultCode: a failure is told to the callback first. */
    public void setResult(ResultCode resultCode) {
        if (resultCode.code != ResultCode.SUCCESS.code) {
            onFailure(resultCode);
        }
        finish();
    }

    /** True when back goes back in the page's history instead of leaving the page. */
    protected boolean isBackPressedAsHistoryBack() {
        return taeWebView != null && taeWebView.canGoBack();
    }

    @Override
    public void onBackPressed() {
        if (isBackPressedAsHistoryBack()) {
            taeWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHandler handler = AlibabaSDK.getAppContext().getService(ActivityResultHandler.class,
                Collections.singletonMap("requestCodeKey", String.valueOf(requestCode)));
        if (handler != null) {
            handler.onActivityResult(ActivityResultHandler.TAE_SDK_ACTIVITY, requestCode, resultCode, data, this, null, taeWebView);
        }
    }

    @Override
    protected void onDestroy() {
        if (taeWebView != null) {
            taeWebView.destroy();
        }
        super.onDestroy();
    }
}
