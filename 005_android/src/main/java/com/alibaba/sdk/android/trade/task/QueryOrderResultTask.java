/*
 * Reads back the state of the orders just paid and ends the TradeWebViewActivity with it. A
 * progress dialog is shown before the work starts. asyncExecute then queries OrderHelper with the
 * order ids that PayOverrideHandler stored on the activity and sets either the TradeResult or an
 * error result on the activity. The activity passed in must be a TradeWebViewActivity, since the
 * result paths cast to it.
 */
package com.alibaba.sdk.android.trade.task;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.task.TaskWithDialog;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.ResourceUtils;

/**
 * 支付宝返回支付成功之后，根据订单id来拉取订单的状态以便判断是否支付成功。
 */
public final class QueryOrderResultTask extends TaskWithDialog<Void, Void, Void> {

    public QueryOrderResultTask(Activity activity) {
        super(activity);
    }

    @Override
    protected final void onPreExecute() {
        dialogHelper.showProgressDialog(ResourceUtils.getString("com_taobao_tae_sdk_trade_confirm_progress_message"));
    }

    @Override
    protected final void doWhenException(Throwable throwable) {
        // Any exception from the query ends the page with result code 10009, the same code an
        // empty result gets, told to the callback. The throwable's message is logged.
        Message message = Message.create(10009, new Object[]{throwable.getMessage()});
        AliSDKLogger.log("trade", message);
        ((TradeWebViewActivity) activity).setResult(ResultCode.create(message));
    }

    @Override
    protected final void doFinally() {
        super.doFinally();
    }

    @Override
    protected final Object asyncExecute(Object[] params) {
        Message message = null;

        // 获取参数并查询订单信息
        final TradeWebViewActivity activity = (TradeWebViewActivity) this.activity;

        // orderIds must already hold the ids set by the pay handler; an empty list is passed on to
        // the query unchanged.
        TradeResult result = OrderHelper.INSTANCE.queryPayResult(activity.orderIds);
        // A null result, or one where both lists are null, counts as empty and gives code 10009
        // with "empty orders". A result with even one list present, including an empty one, is
        // passed on as success.
        if (result == null || (result.payFailedOrders == null && result.paySuccessOrders == null)) {
            message = Message.create(10009, new Object[]{"empty orders"});

            TradeGlobals.tlogService.logi("BaichuanTLOG", "QueryOrderResultTask.asyncExecute()--pay success but empty order：" +
                    " message:" + (message==null ? "null": message.message));

            AliSDKLogger.log("trade", message);

            activity.setResult(ResultCode.create(message));
        } else {
            TradeGlobals.tlogService.logi("BaichuanTLOG", "QueryOrderResultTask.asyncExecute()--pay success");

            activity.setResult(result);
        }

        return null;
    }
}
