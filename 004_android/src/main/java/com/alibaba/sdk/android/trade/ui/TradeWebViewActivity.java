/*
 * Shows trade pages in a WebView in one of two modes fixed at creation: a plain page mode with
 * stock WebView and chrome clients, or a full mode whose client routes URL loading through
 * WebViewActivitySupport. Both modes pass every URL through appendTradeParams, which adds ttid and
 * channel parameters. setResult hands the payment result to the registered TradeProcessCallback on
 * the UI thread and closes the activity. Back press reports USER_CANCEL, and destroying the
 * activity removes cookies.
 */
package com.alibaba.sdk.android.trade.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.parse.TradeParser;
import com.alibaba.sdk.android.ui.support.ActivityResultHandler;
import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;
import com.alibaba.sdk.android.util.TTIDUtils;
import com.alibaba.sdk.android.util.TaeSdkLog;
import com.alibaba.sdk.android.webview.BaseWebViewActivity;
import com.alibaba.sdk.android.webview.BaseWebViewClient;
import com.alibaba.sdk.android.webview.TaeWebView;

import java.util.Collections;
import java.util.List;

public class TradeWebViewActivity extends BaseWebViewActivity {

    private static final String TAG = TradeWebViewActivity.class.getSimpleName();

    public List<Long> orderIds;

    private boolean showPageMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String caller = null;
        // A restored "caller" takes precedence. The intent extras are read only when there is no
        // saved state or it holds no caller.
        if (savedInstanceState != null) {
            caller = savedInstanceState.getString("caller");
        }
        if (caller == null) {
            caller = getIntent().getExtras().getString("caller");
        }
        // Example: caller "showPage" with the property unset or set to anything but "trade" gives
        // plain page mode. With the property set to "trade", the full mode is used even for
        // "showPage".
        showPageMode = "showPage".equals(caller) && !"trade".equals(TradeConfig.accessController.getConfigProperty("trade.showpage.behavior"));
        // The flag is set before super.onCreate, so it is already in place if the base class
        // builds the WebView and clients during creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent == null){
            return;
        }
        // A new intent reuses the existing WebView instead of creating another activity. Intents
        // without a "url" extra are ignored.
        String url = intent.getStringExtra("url");
        if(url == null){
            return;
        }
        taeWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(TAG, "remove cookies");
        }
        TradeConfig.cookieService.removeCookies();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The caller from the launching intent is saved so that a recreated activity picks the
        // same mode in onCreate.
        savedInstanceState.putString("caller", getIntent().getStringExtra("caller"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler is looked up by the request code as a string, for example 100 becomes "100".
        // If no handler is registered, the result is dropped.
        ActivityResultHandler activityResultHandler = TradeConfig.appContext.getService(ActivityResultHandler.class, Collections.singletonMap("requestCodeKey", String.valueOf(requestCode)));
        if (activityResultHandler != null) {
            activityResultHandler.onActivityResult(ActivityResultHandler.TAE_SDK_ACTIVITY, requestCode, resultCode, data, this, null, taeWebView);
        }
    }

    public void setResult(final TradeResult result) {
        if (CallbackContext.tradeProcessCallback != null) {
            // The callback runs later on the UI thread, while finish below runs at once whether or
            // not a callback is registered.
            TradeConfig.executorService.postUITask(new Runnable() {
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
        // The cancellation is reported before the default back handling closes the activity.
        onFailure(ResultCode.USER_CANCEL);
        super.onBackPressed();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        // Plain page mode installs no URL interception. Full mode lets WebViewActivitySupport
        // decide whether each URL is handled outside the WebView.
        return showPageMode ? new WebViewClient() : new BaseWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return WebViewActivitySupport.getInstance().shouldOverrideUrlLoading(webView, url);
            }

        };
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return showPageMode ? new WebChromeClient() : super.createWebChromeClient();
    }

    @Override
    protected TaeWebView createTaeWebView() {
        // Plain page mode adds the parameters in normalizeURL on a view built with false. Full
        // mode adds them in appendExtraParameters. Both use the same parameters.
        return showPageMode ? new TaeWebView(TradeWebViewActivity.this, false) {

            @Override
            protected String normalizeURL(String url) {
                return appendTradeParams(url);
            }

        } : new TaeWebView(TradeWebViewActivity.this) {

            @Override
            protected String appendExtraParameters(String url) {
                return appendTradeParams(url);
            }

        };
    }

    private static String appendTradeParams(String url) {
        // A null URL is passed through unchanged. Otherwise ttid is added first and the channel
        // parameters are then appended to that result.
        if (url == null) {
            return null;
        }
        return TradeParser.appendChannelParams(TTIDUtils.addTtid(url));
    }
}
