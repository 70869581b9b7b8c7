/*
 * Shows trade pages in a web view and picks one of two modes before the base activity is created.
 * Caller "showPage" with any configured behavior other than "trade" selects plain system clients
 * and a web view that leaves URLs unchanged. Every other case routes URL loading through
 * WebViewActivitySupport and clears cookies on destroy, unless a degrade flag is "T". The caller
 * is saved across recreation, so the chosen mode stays the same. setResult reports payment success
 * on the UI thread and closes the page, while a back press that does not step back in web history
 * reports USER_CANCEL.
 */
package com.alibaba.sdk.android.trade.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.SdkContext;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;
import com.alibaba.sdk.android.webview.BaseWebViewActivity;
import com.alibaba.sdk.android.webview.BaseWebViewClient;
import com.alibaba.sdk.android.webview.TaeWebView;

import java.util.List;

/**
 * 
 * 交易使用的WebView页面
 */
public class TradeWebViewActivity extends BaseWebViewActivity {
    private static final String logTag = TradeWebViewActivity.class.getSimpleName();
    public List<Long> orderIds;
    /** 为true时直接用系统webview打开 */
    private boolean useSystemWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is read before the intent, so a recreated activity keeps the caller it
        // started with.
        String caller = null;
        if (savedInstanceState != null) {
            caller = savedInstanceState.getString("caller");
        }
        if (caller == null && getIntent() != null && getIntent().getExtras() != null) {
            caller = getIntent().getExtras().getString("caller");
        }
        // caller 为 showPage 且配置不是 trade 时，直接用系统的webview展示页面
        String showPageBehavior = null;
        if (SdkContext.configService != null) {
            showPageBehavior = SdkContext.configService.getConfigProperty("trade.showpage.behavior");
        }
        // For example, caller "showPage" with no config service gives a null behavior, so the
        // system web view is used. Caller "trade" never uses it, whatever the config says.
        this.useSystemWebView = "showPage".equals(caller)
                && !"trade".equals(showPageBehavior);

        // The flag is set before super.onCreate, so it is already decided if the base class calls
        // the create* factories while creating the activity.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent only reloads the existing web view. It does not replace the activity's
        // intent, so the saved caller still comes from the original launch.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        if (url == null) {
            return;
        }
        this.taeWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AliSDKLogger.isDebugEnabled()) AliSDKLogger.d(logTag, "remove cookies");
        // 只是在非降级的情况下，在关闭时，清除cookie
        if(!useSystemWebView
                && !"T".equals(AlibabaSDK.getGlobalProperty("DEGRADE_NOT_LOGIN"))
                && 
                !"T".equals(AlibabaSDK.getGlobalProperty("AUTO_DEGRADE_NOT_LOGIN"))){
            if (SdkContext.cookieService != null) {
                SdkContext.cookieService.removeCookies();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("caller", getIntent().getStringExtra("caller"));
    }

    /**
     * The callback is posted to the UI thread and is skipped when none is registered. The activity
     * finishes in both cases.
     */
    public void setResult(final TradeResult result) {
        if (CallbackContext.tradeProcessCallback != null) {
            SdkContext.executorService.postUITask(new Runnable() {
                @Override
                public void run() {
                    ((TradeProcessCallback) CallbackContext.tradeProcessCallback).onPaySuccess(result);
                }
            });
        }
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // USER_CANCEL is reported only when the back press closes the page rather than going back
        // in web history.
        if(!isBackPressedAsHistoryBack()){
            onFailure(ResultCode.USER_CANCEL);
        }
        super.onBackPressed();
    }
    
    @Override
    protected WebViewClient createWebViewClient() {
        if (this.useSystemWebView) {
            return new WebViewClient();
        }
        return new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Whether a URL is intercepted is decided entirely by the shared
                // WebViewActivitySupport instance.
                return WebViewActivitySupport.getInstance().shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        if (this.useSystemWebView) {
            // 用原生WebChromeClient
            return new WebChromeClient();
        }
        return super.createWebChromeClient();
    }

    @Override
    protected TaeWebView createTaeWebView(){
        if(this.useSystemWebView){
            return new TaeWebView(this, false) {
                @Override
                protected final String normalizeURL(String url) {
                    return url;
                }
            };
        }else{
            return super.createTaeWebView();
        }
    }
}
