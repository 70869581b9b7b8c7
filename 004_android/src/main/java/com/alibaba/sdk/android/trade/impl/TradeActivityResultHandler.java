/*
 * Handles the intent a pay activity returns, through four BaseActivityResultHandler hooks that
 * each serve a different kind of host. The BaseWebViewActivity hook and the generic web view hook
 * both read the resultStatus and memo extras, log all extras when debug logging is on, and then
 * branch on the status. Success in either hook hands the activity to a QueryOrderResultTask. The
 * two hooks differ in how they report other outcomes: the first sets result codes on the activity,
 * while the second uses an optional callback for a cancel and a toast for a failure. The
 * callback-context and proxy hooks ignore results.
 */
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.result.QueryOrderResultTask;
import com.alibaba.sdk.android.ui.support.BaseActivityResultHandler;
import com.alibaba.sdk.android.ui.support.OnActivityResultCallback;
import com.alibaba.sdk.android.webview.BaseWebViewActivity;
import com.alibaba.sdk.android.webview.proxy.WebViewProxy;

import java.util.Map;

/**
 * Maps the pay activity's resultStatus extra to an outcome: "9000" runs QueryOrderResultTask,
 * "6001" is treated as a cancel, and any other value shows the memo as a long toast.
 */
public class TradeActivityResultHandler extends BaseActivityResultHandler{

    /**
     * The tag is the simple class name, so debug lines are tagged "TradeActivityResultHandler".
     */
    private static final String logTag = TradeActivityResultHandler.class.getSimpleName();

    /**
     * The outcome is reported to the launcher of the BaseWebViewActivity through its result code.
     */
    protected void onTaeSDKActivity(int requestCode, int resultCode, Intent data, BaseWebViewActivity activity, Map<Class<?>, Object> resultObjectMap, WebView webView) {
        String resultStatus = data.getStringExtra("resultStatus");
        String resultMemo = data.getStringExtra("memo");
        // The extra extras are read only when debug logging is on, so the normal path skips them.
        if (AliSDKLogger.isDebugEnabled()) {
            String action = data.getAction();
            String result = data.getStringExtra("result");
            String time = data.getStringExtra("openTime");
            String netError = data.getStringExtra("netError");
            AliSDKLogger.d(logTag, "action = ["+action+"], resultStatus = "+resultStatus+", memo = ["+resultMemo+"], result = ["+result+"],openTime = ["+time+", netError = ["+netError+"]");
        }
        // TextUtils.equals accepts null, so a missing resultStatus matches neither code and falls
        // through to the failure branch.
        if (TextUtils.equals("9000", resultStatus)) {
            // This branch sets no result code; the order query is started with no parameters.
            new QueryOrderResultTask(activity).execute(new Void[0]);
        } else {
            if (TextUtils.equals("6001", resultStatus)) {
                activity.setResult(ResultCode.USER_CANCEL);
            } else {
                // A failure reaches both the user, through the memo shown with the application
                // context, and the caller, as SYSTEM_EXCEPTION.
                Toast.makeText(activity.getApplicationContext(), resultMemo, Toast.LENGTH_LONG).show();
               activity.setResult(ResultCode.SYSTEM_EXCEPTION);
            }
        }
    }

    /**
     * Results in a callback-context host are dropped.
     */
    protected void onCallbackContext(int requestCode, int resultCode, Intent data, Activity activity, Map<Class<?>, Object> resultObjectMap, WebView webView) {
        //do nothing
    }

    /**
     * Results arriving through a web view proxy are ignored too.
     */
    protected void onWebViewProxyActivitySupport(int requestCode, int resultCode, Intent data, Activity activity, Map<Class<?>, Object> resultObjectMap, OnActivityResultCallback callback, WebViewProxy webViewProxy) {
    }

    /**
     * Unlike the BaseWebViewActivity hook, this hook never calls setResult.
     */
    protected void onWebViewActivitySupport(int requestCode, int resultCode, Intent data, Activity activity, Map<Class<?>, Object> resultObjectMap, OnActivityResultCallback callback, WebView webView) {
        String resultStatus = data.getStringExtra("resultStatus");
        String resultMemo = data.getStringExtra("memo");
        if (AliSDKLogger.isDebugEnabled()) {
            String action = data.getAction();
            String result = data.getStringExtra("result");
            String time = data.getStringExtra("openTime");
            String netError = data.getStringExtra("netError");
            AliSDKLogger.d(logTag, "action = ["+action+"], resultStatus = "+resultStatus+", memo = ["+resultMemo+"], result = ["+result+"],openTime = ["+time+", netError = ["+netError+"]");
        }
        if (TextUtils.equals("9000", resultStatus)) {
            new QueryOrderResultTask(activity).execute(new Void[0]);
        } else {
            if (TextUtils.equals("6001", resultStatus)) {
                // With no callback, a cancel has no visible effect.
                if (callback != null){
                    callback.onAuthCancel();
                }
            } else {
                // Here the activity itself is the toast context.
                Toast.makeText(activity, resultMemo, Toast.LENGTH_LONG).show();
            }
        }
    }
}
