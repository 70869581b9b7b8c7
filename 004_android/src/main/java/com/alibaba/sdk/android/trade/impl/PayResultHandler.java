/*
 * Reacts to the result of the payment activity by reading its resultStatus and memo extras and
 * mapping them to an outcome. Status 9000 starts a QueryOrderResultTask for the activity, 6001
 * counts as a user cancel, and anything else shows memo in a long toast. The SDK's own web view
 * activity records the outcome through setResult. Other activities get only the cancel callback,
 * and callback-context results are ignored.
 */
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.result.QueryOrderResultTask;
import com.alibaba.sdk.android.ui.support.BaseActivityResultHandler;
import com.alibaba.sdk.android.ui.support.OnActivityResultCallback;
import com.alibaba.sdk.android.util.TaeSdkLog;
import com.alibaba.sdk.android.webview.BaseWebViewActivity;

import java.util.Map;

public class PayResultHandler extends BaseActivityResultHandler {
    private static final String TAG = PayResultHandler.class.getSimpleName();

    /**
     * Does nothing, so results routed through a callback context are dropped.
     */
    @Override
    protected void onCallbackContext(int requestCode, int resultCode, Intent data, Activity activity, Map<Class<?>, Object> holders, WebView webView) {
    }

    @Override
    protected void onTaeSDKActivity(int requestCode, int resultCode, Intent data, BaseWebViewActivity activity, Map<Class<?>, Object> holders, WebView webView) {
        String resultStatus = data.getStringExtra("resultStatus");
        String memo = data.getStringExtra("memo");
        // These extra fields are read only for the debug log line.
        if (TaeSdkLog.isLogEnabled()) {
            String action = data.getAction();
            String result = data.getStringExtra("result");
            String openTime = data.getStringExtra("openTime");
            String netError = data.getStringExtra("netError");
            TaeSdkLog.d(TAG, "action = [" + action + "], resultStatus = " + resultStatus + ", memo = [" + memo + "], result = [" + result + "],openTime = [" + openTime + ", netError = [" + netError + "]");
        }
        // Success returns without setting a result code on the activity.
        if (TextUtils.equals("9000", resultStatus)) {
            new QueryOrderResultTask(activity).execute(new Void[0]);
            return;
        }
        if (TextUtils.equals("6001", resultStatus)) {
            activity.setResult(ResultCode.USER_CANCEL);
            return;
        }
        // Any status other than 9000 or 6001, including a missing one, shows memo and sets
        // SYSTEM_EXCEPTION.
        Toast.makeText(activity.getApplicationContext(), memo, Toast.LENGTH_LONG).show();
        activity.setResult(ResultCode.SYSTEM_EXCEPTION);
    }

    @Override
    protected void onWebViewActivitySupport(int requestCode, int resultCode, Intent data, Activity activity, OnActivityResultCallback callback, WebView webView) {
        String resultStatus = data.getStringExtra("resultStatus");
        String memo = data.getStringExtra("memo");
        if (TaeSdkLog.isLogEnabled()) {
            String action = data.getAction();
            String result = data.getStringExtra("result");
            String openTime = data.getStringExtra("openTime");
            String netError = data.getStringExtra("netError");
            TaeSdkLog.d(TAG, "action = [" + action + "], resultStatus = " + resultStatus + ", memo = [" + memo + "], result = [" + result + "],openTime = [" + openTime + ", netError = [" + netError + "]");
        }
        // Same status mapping as above, but a cancel is reported only through callback, which may
        // be null, and other failures set no result code.
        if (TextUtils.equals("9000", resultStatus)) {
            new QueryOrderResultTask(activity).execute(new Void[0]);
        } else if (TextUtils.equals("6001", resultStatus)) {
            if (callback != null) {
                callback.onAuthCancel();
            }
        } else {
            Toast.makeText(activity, memo, Toast.LENGTH_LONG).show();
        }
    }
}
