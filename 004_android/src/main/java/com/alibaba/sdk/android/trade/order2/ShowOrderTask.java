/*
 * Shows the confirm page for a list of items. The Runnable passed to InitWaitTask under the name
 * api_showOrder converts the OrderItem list to internal items, asks TradeApi for a confirm-page
 * URL, and opens that URL in the given activity with the same callback. A failed response reaches
 * the callback as GET_ORDER_URL_EXCEPTION with the server errorCode, and doWhenException maps any
 * throwable from the run to that same code.
 */
package com.alibaba.sdk.android.trade.order2;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.List;

public final class ShowOrderTask extends InitWaitTask {
    public ShowOrderTask(final Activity activity, final TradeProcessCallback callback, final List<OrderItem> orderItems) {
        super(activity, callback, new Runnable() {
            public final void run() {
                List<InternalOrderItem> internalOrderItems;
            	TradeApi.getInstance();
                // On a null list the run stops with no callback from here; convertOrderItems is
                // handed the callback instead.
                if ((internalOrderItems = TradeApi.convertOrderItems(orderItems, callback)) == null) {
                    return;
                }
                TradeApi.getInstance();
                final H5ConfirmPageUrlResp resp;
                if ((resp = TradeApi.fetchOrderUrl(internalOrderItems)).success) {
                    TradeApi.getInstance();
                    ResourceUtils.getString("com_taobao_tae_sdk_trade_title");
                    TradeApi.openPage(activity, callback, resp.confirmPageURL);
                } else {
                    // resp is final so this inner Runnable can read errorCode; the failure is
                    // delivered as a UI task, e.g. errorCode "X" becomes the message "error: X".
                    TradeConfig.executorService.postUITask(new Runnable() {
                        public final void run() {
                            callback.onFailure(ResultCode.GET_ORDER_URL_EXCEPTION.code, "error: " + resp.errorCode);
                        }
                    });
                }
            }
        }, "api_showOrder");
    }

    protected final void doWhenException(Throwable e) {
        CommonUtils.onFailure(this.failureCallback, ResultCode.GET_ORDER_URL_EXCEPTION);
    }
}
