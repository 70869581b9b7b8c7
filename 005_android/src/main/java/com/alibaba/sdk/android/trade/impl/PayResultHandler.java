/*
 * Handles the result Intent of a payment activity for three kinds of caller: a
 * BaseWebViewActivity, an activity with an OnActivityResultCallback, and an activity backed by a
 * WebViewProxy; onCallbackContext does nothing. Each handler reads the resultStatus and memo
 * extras and logs every extra when debug logging is on. When resultStatus is 9000, each handler
 * starts a QueryOrderResultTask. For other statuses, the BaseWebViewActivity path converts the
 * status with ResponseParser.toResultCode and sets it on the activity, while the other two paths
 * report 6001 through onAuthCancel and show memo in a toast for anything else.
 */
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.task.QueryOrderResultTask;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.ui.support.BaseActivityResultHandler;
import com.alibaba.sdk.android.ui.support.OnActivityResultCallback;
import com.alibaba.sdk.android.webview.BaseWebViewActivity;
import com.alibaba.sdk.android.webview.proxy.WebViewProxy;

import java.util.Map;

/**
 * 电商支付结果处理
 * 
 */
public class PayResultHandler extends BaseActivityResultHandler {
    
    private static final String TAG = PayResultHandler.class.getSimpleName();
    
    /**
     * Unlike the other two handlers, this one has no 6001 case: every status other than 9000,
     * including 6001 or a missing one, becomes a ResultCode set on the activity.
     */
    @Override
    protected void onTaeSDKActivity(int requestCode, int resultCode, Intent data, BaseWebViewActivity taeSDKActivity,
                                    Map<Class<?>, Object> extras, WebView webView) {
        
        final String resultStatus = data.getStringExtra("resultStatus");
        final String memo = data.getStringExtra("memo");
        
        // The extra reads and the string building sit inside this check, so they cost nothing when
        // debug logging is off.
        if (AliSDKLogger.isDebugEnabled()) {
            final String action = data.getAction();
            final String result = data.getStringExtra("result");
            final String openTime = data.getStringExtra("openTime");
            final String netError = data.getStringExtra("netError");
            
            String log = "action = [" + action + "], resultStatus = " + resultStatus + ", memo = [" + memo + "], result = [" + result + "]," +
                         "openTime = [" + openTime + ", netError = [" + netError + "]";
            
            AliSDKLogger.d(TAG, log);
        }
        
        // TextUtils.equals treats a null resultStatus as unequal to 9000, so an Intent without
        // that extra takes the else branch.
        if (TextUtils.equals("9000", resultStatus)) {
            QueryOrderResultTask resultTask = new QueryOrderResultTask(taeSDKActivity);
            // No setResult happens on this branch; the activity is only handed to the query task.
            resultTask.execute();
        } else {
            // A null or unknown status is passed to ResponseParser unchanged; the mapping to a
            // ResultCode is done there.
            ResultCode statusCode = ResponseParser.toResultCode(resultStatus);
            taeSDKActivity.setResult(statusCode);
        }
    }
    
    @Override
    protected void onWebViewActivitySupport(int requestCode, int resultCode, Intent data, Activity activity, Map<Class<?>, Object> extras,
                                            OnActivityResultCallback activityResultCallback, WebView webView) {
        final String resultStatus = data.getStringExtra("resultStatus");
        final String memo = data.getStringExtra("memo");
        
        if (AliSDKLogger.isDebugEnabled()) {
            final String action = data.getAction();
            final String result = data.getStringExtra("result");
            final String openTime = data.getStringExtra("openTime");
            final String netError = data.getStringExtra("netError");
            
            String log = "action = [" + action + "], resultStatus = " + resultStatus + ", memo = [" + memo + "], result = [" + result + "]," +
                         "openTime = [" + openTime + ", netError = [" + netError + "]";
            
            AliSDKLogger.d(TAG, log);
        }
        
        if (TextUtils.equals("9000", resultStatus)) {
            QueryOrderResultTask resultTask = new QueryOrderResultTask(activity);
            resultTask.execute();
        } else if (TextUtils.equals("6001", resultStatus)) {
            // With a null callback, a 6001 status is dropped without any message or toast.
            if (activityResultCallback != null) {
                activityResultCallback.onAuthCancel();
            }
        } else {
            // Any status other than 9000 and 6001, including null, shows memo to the user for
            // Toast.LENGTH_LONG.
            Toast.makeText(activity, memo, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected void onCallbackContext(int requestCode, int resultCode, Intent data, Activity nativeActivity, Map<Class<?>, Object> extras,
                                     WebView webView) {
        
    }

    /**
     * Repeats the branches of onWebViewActivitySupport line for line, so a change to status
     * handling has to be made in all three result methods.
     */
    @Override
    protected void onWebViewProxyActivitySupport(int requestCode, int resultCode, Intent data,
                                                 Activity activity, Map<Class<?>, Object> extras,
                                                 OnActivityResultCallback activityResultCallback,
                                                 WebViewProxy webViewProxy) {
        String resultStatus = data.getStringExtra("resultStatus");
        String memo = data.getStringExtra("memo");

        if (AliSDKLogger.isDebugEnabled()) {
            final String action = data.getAction();
            final String result = data.getStringExtra("result");
            final String openTime = data.getStringExtra("openTime");
            final String netError = data.getStringExtra("netError");

            String log = "action = [" + action + "], resultStatus = " + resultStatus + ", memo = [" + memo + "], result = [" + result + "]," +
                    "openTime = [" + openTime + ", netError = [" + netError + "]";

            AliSDKLogger.d(TAG, log);
        }
        
      
        if (TextUtils.equals("9000", resultStatus)) {
            QueryOrderResultTask resultTask = new QueryOrderResultTask(activity);
            resultTask.execute();
        } else if (TextUtils.equals("6001", resultStatus)) {
            if (activityResultCallback != null) {
                activityResultCallback.onAuthCancel();
            }
        } else {
            Toast.makeText(activity, memo, Toast.LENGTH_LONG).show();
        }
    }
}
