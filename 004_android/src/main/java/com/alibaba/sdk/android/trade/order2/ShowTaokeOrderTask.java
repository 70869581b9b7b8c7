/*
 * Follows the same flow as the multi-item order task, but for one item bought with TaokeParams.
 * The Runnable, named api_showTaokeOrder, rejects params without a pid, converts the single
 * OrderItem, fetches a confirm-page URL for a one-element list and opens it. A Taoke trace is
 * requested with the item id and params only after openPage returns. A failed URL fetch skips the
 * trace and reports GET_ORDER_URL_EXCEPTION with the server errorCode on a UI task.
 */
package com.alibaba.sdk.android.trade.order2;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeTraceManager;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public final class ShowTaokeOrderTask extends InitWaitTask {
    public ShowTaokeOrderTask(final Activity activity, final TradeProcessCallback callback, final OrderItem orderItem, final TaokeParams params) {
        super(activity, callback, new Runnable() {
            public final void run() {
                // This check runs before conversion, so a missing params object or an empty pid
                // ends the run with ILLEGAL_PARAM and no URL fetch.
                if (params == null || TextUtils.isEmpty(params.pid)) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }

                InternalOrderItem internalOrderItem;
            	TradeApi.getInstance();
                if ((internalOrderItem = TradeApi.convertOrderItem(orderItem, callback)) == null) {
                    return;
                }

                // fetchOrderUrl takes a list, so the one converted item is wrapped in a list of
                // capacity 1.
                List<InternalOrderItem> internalOrderItems = new ArrayList<InternalOrderItem>(1);
                internalOrderItems.add(internalOrderItem);

                TradeApi.getInstance();
                final H5ConfirmPageUrlResp resp;
                if ((resp = TradeApi.fetchOrderUrl(internalOrderItems)).success) {
                    TradeApi.getInstance();
                    ResourceUtils.getString("com_taobao_tae_sdk_trade_title");
                    TradeApi.openPage(activity, callback, resp.confirmPageURL);
                    TaokeTraceManager.getInstance();
                    TaokeTraceManager.requestTaokeTrace(internalOrderItem.itemId, params);
                } else {
                    TradeConfig.executorService.postUITask(new Runnable() {
                        public final void run() {
                            callback.onFailure(ResultCode.GET_ORDER_URL_EXCEPTION.code, "error: " + resp.errorCode);
                        }
                    });
                }
            }
        }, "api_showTaokeOrder");
    }

    /**
     * Any throwable from the run, including one from the trace request, is reported to
     * failureCallback as GET_ORDER_URL_EXCEPTION.
     */
    protected final void doWhenException(Throwable e) {
        CommonUtils.onFailure(this.failureCallback, ResultCode.GET_ORDER_URL_EXCEPTION);
    }
}
