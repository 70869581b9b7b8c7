/*
 * Refreshes the session in the background for a WebView and then reloads that page on the UI
 * thread if the result allows it; any other result, or a thrown error, shows a system-exception
 * toast.
 */
package com.alibaba.sdk.android.session.task;

import android.app.Activity;
import android.webkit.WebView;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.session.impl.CredentialManager;
import com.alibaba.sdk.android.system.SystemContext;
import com.alibaba.sdk.android.task.TaskWithDialog;
import com.alibaba.sdk.android.util.CommonUtils;

public class SidExpireTask extends TaskWithDialog<Void, Void, Void> {
    private WebView webView;

    public SidExpireTask(WebView webView) {
        // The cast requires the WebView to have been created with an Activity context; any other
        // context throws ClassCastException here.
        super((Activity) webView.getContext());
        this.webView = webView;
    }

    @Override
    protected void doWhenException(Throwable th) {
        CommonUtils.toastSystemException();
    }

    @Override
    protected Object asyncExecute(Object[] params) {
        ResultCode refreshSession = CredentialManager.INSTANCE.refreshSession();
        // The page is reloaded on success and also on REFRESH_SID_EXCEPTION, so only other result
        // codes skip the reload.
        if (ResultCode.REFRESH_SID_EXCEPTION.equals(refreshSession) || ResultCode.SUCCESS.equals(refreshSession)) {
            // Reload the page on the UI thread once the session has been refreshed
            SystemContext.executorService.postUITask(new Runnable() {
                @Override
                public void run() {
                    SidExpireTask.this.webView.reload();
                }
            });
            return null;
        } else {
            CommonUtils.toastSystemException();
            return null;
        }
    }
}
