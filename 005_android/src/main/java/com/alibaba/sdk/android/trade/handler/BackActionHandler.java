/*
 * Handles a back action, for scenario 2 only. The web view steps back through its own history, and
 * once no history is left the hosting activity finishes with the success result code.
 */
package com.alibaba.sdk.android.trade.handler;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

public class BackActionHandler implements HandlerAction {

    private HandlerInfo info;

    public BackActionHandler(HandlerInfo info) {
        this.info = info;
    }

    @Override
    public boolean execute(HandlerContext handlerContext) {
        if (handlerContext.getScenario() != 2) {
            return false;
        }
        WebView webView = handlerContext.webView;
        if (webView == null) {
            return false;
        }
        Activity activity;
        // The web view's context is cast to Activity, so the web view must be created with an
        // Activity context. The empty Intent goes out as the result data.
        if (!webView.canGoBack()) {
            activity = (Activity) webView.getContext();

            Intent intent = new Intent();
            activity.setResult(ResultCode.SUCCESS.code, intent);
            activity.finish();
        } else {
            webView.goBack();
        }
        return true;
    }

}
