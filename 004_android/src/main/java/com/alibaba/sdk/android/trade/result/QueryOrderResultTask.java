/*
 * Queries the pay result for the orders of a TradeWebViewActivity while a progress dialog shows.
 * It then hands that activity either the TradeResult or QUERY_ORDER_RESULT_EXCEPTION through
 * setResult.
 */
package com.alibaba.sdk.android.trade.result;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.task.TaskWithDialog;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.ResourceUtils;

public final class QueryOrderResultTask extends TaskWithDialog<Void, Void, Void> {
    /**
     * activity must be a TradeWebViewActivity, since doWhenException and asyncExecute both cast
     * it.
     */
    public QueryOrderResultTask(Activity activity) {
        super(activity);
    }

    protected final void onPreExecute() {
        this.dialogHelper.showProgressDialog(ResourceUtils.getString("com_taobao_tae_sdk_trade_confirm_progress_message"));
    }

    /**
     * A throwable during the query ends the page with the same code as an unusable result.
     */
    protected final void doWhenException(Throwable e) {
        ((TradeWebViewActivity)this.activity).setResult(ResultCode.QUERY_ORDER_RESULT_EXCEPTION);
    }

    @Override
    protected final void doFinally() {
        super.doFinally();
    }

    /**
     * Runs the query with the activity's orderIds and always returns null; the outcome is passed
     * only through setResult.
     */
    protected final Object asyncExecute(Object[] params) {
        TradeWebViewActivity activity = (TradeWebViewActivity)this.activity;
        TradeResult result;
        TradeApi.getInstance();
        // A result counts if either list is present, even an empty one. A null result, or one with
        // both lists null, ends the page with QUERY_ORDER_RESULT_EXCEPTION.
        if ((result = TradeApi.queryPayResult(activity.orderIds)) != null && (result.payFailedOrders != null || result.paySuccessOrders != null)) {
            activity.setResult(result);
        } else {
            activity.setResult(ResultCode.QUERY_ORDER_RESULT_EXCEPTION);
        }
        return null;
    }
}
