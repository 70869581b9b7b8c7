/*
 * Packages an order-confirm request as an InitWaitTask named api_showOrder. The work runs in
 * ShowOrderTaskRunnable. Any Throwable the task hands to doWhenException becomes message 10008
 * carrying the exception text, which is logged under "trade" and reported to the inherited
 * failureCallback.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;

import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;
import java.util.List;

public final class ShowOrderTask extends InitWaitTask {

    /**
     * The same callback is given both to the base task and to the runnable, so failures from
     * either side reach it.
     */
    public ShowOrderTask(final Activity activity, final TradeProcessCallback tradeProcessCallback,
                         final List<OrderItem> orderItems, Serializable params) {
        super(activity, tradeProcessCallback, new ShowOrderTaskRunnable(orderItems, tradeProcessCallback, activity, params), "api_showOrder");
    }

    @Override
    protected final void doWhenException(Throwable e) {
        com.alibaba.sdk.android.message.Message message = Message.create(10008, e.getMessage());
        AliSDKLogger.log("trade", message, e);
        CommonUtils.onFailure(this.failureCallback, message.code, message.message);
    }

}
