/*
 * Shows the order-confirm page for one item bought with taoke parameters. The run checks the taoke
 * pid, converts the item, and fetches the confirm URL through OrderHelper. It then either swaps
 * that URL for a third-party token URL or traces it asynchronously, and opens the page. Failed URL
 * queries become message 10008, delivered through TradeGlobals.executorService.postUITask.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable holder of the constructor arguments, read only by run.
 */
final class ShowTaokeOrderTaskRunnable implements Runnable {

    final TaokeParams taokeParams;
    final TradeProcessCallback tradeProcessCallback;
    final OrderItem orderItem;
    final String openBizCode;
    final Activity activity;
    final Serializable params;

    ShowTaokeOrderTaskRunnable(TaokeParams taokeParams, TradeProcessCallback tradeProcessCallback,
                               OrderItem orderItem, String openBizCode, Activity activity, Serializable params) {
        this.taokeParams = taokeParams;
        this.tradeProcessCallback = tradeProcessCallback;
        this.orderItem = orderItem;
        this.openBizCode = openBizCode;
        this.activity = activity;
        this.params = params;
    }

    public final void run() {
        // A missing taokeParams or an empty pid fails with code 14 before any conversion or
        // network query.
        if ((taokeParams == null) || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(this.tradeProcessCallback, ResultCode.create(14, "taokeParams, taokeParams.pid"));
            return;
        } else {
            // A null result returns without a further report, because convertOrderItem already
            // received the callback.
            InternalOrderItem internalOrderItem = OrderHelper.convertOrderItem(this.orderItem, this.tradeProcessCallback);
            if (internalOrderItem == null) {
                return;
            }
            // getOrderUrl takes a list, so the single item is wrapped in a one-element
            // list.
            List internalOrderItems = new ArrayList(1);
            internalOrderItems.add(internalOrderItem);
            H5ConfirmPageUrlResp confirmResp = OrderHelper.getOrderUrl(internalOrderItems);
            if (confirmResp.success) {
                // TAOKE_TRACE_TYPE defaults to 2. Only type 1 rewrites the confirm URL, and only
                // when getThirdPartyToken succeeds with non-empty data; otherwise the queried URL is
                // kept.
                if (TradeGlobals.pluginConfigurations.getIntValue("TAOKE_TRACE_TYPE", 2) == 1) {
                    Result<String> traceResult = TaokeTraceClient.getThirdPartyToken(Long.valueOf(internalOrderItem.itemId),
                            confirmResp.confirmPageURL, this.taokeParams.pid, this.taokeParams.unionId);
                    if (traceResult.isSuccess() && !TextUtils.isEmpty(traceResult.data)) {
                        // The response object itself is changed, so the page opened below uses the
                        // token URL.
                        confirmResp.confirmPageURL = traceResult.data;
                    }
                } else {
                    // Any other type leaves the URL unchanged and only records it through
                    // traceTaokeItemAsync, together with the open biz code.
                    TaokeTraceClient.INSTANCE.traceTaokeItemAsync(Long.valueOf(internalOrderItem.itemId), confirmResp.confirmPageURL, this.taokeParams, this.openBizCode);
                }
                // Opens whichever URL remains: the rewritten token URL, or the one returned by
                // getOrderUrl.
                OrderHelper.showPageWithParams(this.activity, this.tradeProcessCallback, confirmResp.confirmPageURL, this.params);
            } else {
                TradeGlobals.executorService.postUITask(new Runnable() {
                    final H5ConfirmPageUrlResp resp = confirmResp;

                    @Override
                    public final void run() {
                        // This builds the same error text as ShowOrderTaskRunnable, for example "
                        // code E1 msg = bad".
                        com.alibaba.sdk.android.message.Message message = Message.create(10008, (" code " + resp.errorCode + " msg = " + resp.errorMsg));
                        AliSDKLogger.log("trade", message);
                        tradeProcessCallback.onFailure(message.code, message.message);
                    }
                });
            }

        }

    }

}
