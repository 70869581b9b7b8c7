/*
 * Hosts the trade web flow and switches between trade behaviour and a plain web view. In onCreate,
 * legacyMode is set when the caller extra is showPage and the access controller's
 * trade.showpage.behavior is not trade. The create* factory methods and onDestroy branch on that
 * flag. Results reach the shared CallbackContext.tradeProcessCallback on the UI thread, and a back
 * press that does not navigate web history counts as a user cancel.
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
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;
import com.alibaba.sdk.android.webview.BaseWebViewActivity;
import com.alibaba.sdk.android.webview.BaseWebViewClient;
import com.alibaba.sdk.android.webview.TaeWebView;

import java.util.List;

/**
 * 交易流程的Web页面
 */
public class TradeWebViewActivity extends BaseWebViewActivity {

    private static final String TAG = TradeWebViewActivity.class.getSimpleName();
    public List<Long> orderIds;
    // 由showPage调起且未配置为trade行为时，使用普通的WebView行为
    private boolean legacyMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is checked first so a recreated activity keeps the caller that
        // onSaveInstanceState stored; the intent extras are the fallback.
        String caller = savedInstanceState == null ? null : savedInstanceState.getString("caller");
        if (caller == null && getIntent() != null && getIntent().getExtras() != null) {
            caller = getIntent().getExtras().getString("caller");
        }
        String behavior = null;
        if (TradeGlobals.accessController != null) {
            behavior = TradeGlobals.accessController.getConfigProperty("trade.showpage.behavior");
        }
        // Computed before super.onCreate, so any create* method the base class calls there sees
        // the final value; caller showPage with no behaviour set gives true, while behaviour trade
        // gives false.
        this.legacyMode = "showPage".equals(caller) && !"trade".equals(behavior);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // activity已存在时再次调起，加载新的url
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        if (url == null) {
            return;
        }
        // The running page is replaced in the existing web view; super is not called, and
        // getIntent keeps the earlier intent.
        taeWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AliSDKLogger.isDebugEnabled()) {
            AliSDKLogger.d(TAG, "remove cookies");
        }

        // Cookies are removed only in trade mode and only when neither degrade property is the
        // string T.
        if (!legacyMode && !"T".equals(AlibabaSDK.getGlobalProperty("DEGRADE_NOT_LOGIN")) && !"T".equals(AlibabaSDK.getGlobalProperty
                ("AUTO_DEGRADE_NOT_LOGIN"))) {
            TradeGlobals.cookieService.removeCookies();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("caller", getIntent().getStringExtra("caller"));
    }

    /**
     * 返回TradeResult信息
     *
     * @param result TradeResult
     */
    public void setResult(final TradeResult result) {
        if (CallbackContext.tradeProcessCallback != null) {
            // The callback is checked here but read again inside the posted task, while finish
            // runs at once without waiting for that task.
            TradeGlobals.executorService.postUITask(new Runnable() {
                @Override
                public void run() {
                    ((TradeProcessCallback) CallbackContext.tradeProcessCallback).onPaySuccess(result);
                }
            });
        }
        finish();
    }


    @Override
    public void onBackPressed() {
        // Only a back press that does not go back in web history is reported as USER_CANCEL;
        // either way the base class then handles the press.
        if (!isBackPressedAsHistoryBack()) {
            onFailure(ResultCode.USER_CANCEL);
        }
        super.onBackPressed();
    }

    protected WebViewClient createWebViewClient() {
        if (legacyMode) {
            return new WebViewClient();
        } else {
            return new BaseWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return WebViewActivitySupport.getInstance().shouldOverrideUrlLoading(view, url);
                }
            };
        }
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        if (legacyMode) {
            return new WebChromeClient();
        }
        return super.createWebChromeClient();
    }

    @Override
    protected TaeWebView createTaeWebView() {
        if (legacyMode) {
            return new TaeWebView(this, false) {
                @Override
                protected final String normalizeURL(String url) {
                    return url;
                }
            };
        }
        return super.createTaeWebView();
    }

}
