/*
 * Turns public order items into internal ones, asks OrderHelper for a confirm-page URL, and either
 * shows that page or reports the failure. A null conversion result ends the run silently. A failed
 * URL query is reported as message 10008 from a task handed to
 * TradeGlobals.executorService.postUITask.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;

import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;

import java.io.Serializable;
import java.util.List;

/**
 * The fields hold the constructor arguments unchanged for the later run call.
 */
final class ShowOrderTaskRunnable implements Runnable {
    final List orderItems;
    final TradeProcessCallback tradeProcessCallback;
    final Activity activity;
    final Serializable params;

    ShowOrderTaskRunnable(List orderItems, TradeProcessCallback tradeProcessCallback,
                          Activity activity, Serializable params) {
        this.orderItems = orderItems;
        this.tradeProcessCallback = tradeProcessCallback;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public final void run() {
        List internalOrderItems = OrderHelper.convertOrderItems(this.orderItems, this.tradeProcessCallback);
        // convertOrderItems already receives the callback, so a null result ends the run here
        // with no further report.
        if (internalOrderItems == null) {
            return;
        }
        // The query uses the converted list, not the original order items.
        H5ConfirmPageUrlResp confirmResp = OrderHelper.getOrderUrl(internalOrderItems);
        if (confirmResp.success) {
            // On success the page is shown directly from this run, with the serializable params
            // passed through.
            OrderHelper.showPageWithParams(this.activity, this.tradeProcessCallback, confirmResp.confirmPageURL, this.params);
        } else {
            TradeGlobals.executorService.postUITask(new Runnable() {
                final H5ConfirmPageUrlResp resp = confirmResp;

                @Override
                public final void run() {
                    // For example, errorCode E1 and errorMsg "bad" give the text " code E1 msg =
                    // bad".
                    com.alibaba.sdk.android.message.Message message = Message.create(10008, (" code " + resp.errorCode + " msg = " + resp.errorMsg));
                    AliSDKLogger.log("trade", message);
                    tradeProcessCallback.onFailure(message.code, message.message);
                }
            });
        }

    }

}
