/*
 * Wraps a single-item taoke order request as an InitWaitTask named api_showTaokeOrder. The work
 * runs in ShowTaokeOrderTaskRunnable. Exceptions passed to doWhenException are turned into message
 * 10008 with the exception text, logged under "trade" together with the throwable, and reported
 * through the inherited failureCallback.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;

import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;

public final class ShowTaokeOrderTask extends InitWaitTask {

    /**
     * The open biz code is only used by the runnable's async taoke trace.
     */
    public ShowTaokeOrderTask(final Activity activity, final TradeProcessCallback tradeProcessCallback,
                              final OrderItem orderItem, final TaokeParams taokeParams,
                              final String openBizCode, Serializable params) {
        super(activity, tradeProcessCallback,
                new ShowTaokeOrderTaskRunnable(taokeParams, tradeProcessCallback, orderItem, openBizCode, activity, params),
                "api_showTaokeOrder");
    }

    @Override
    protected final void doWhenException(Throwable e) {
        com.alibaba.sdk.android.message.Message message = Message.create(10008, e.getMessage());
        AliSDKLogger.log("trade", message, e);
        CommonUtils.onFailure(this.failureCallback, message.code, message.message);
    }

}
