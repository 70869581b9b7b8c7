/*
 * Opens the card-and-coupon page by handing CommonUtils.startInitWaitTask a task, named
 * api_showCardCoupons, that shows TradeGlobals.cardCouponsUrl through OrderHelper.showPageDefault
 * with the caller's activity and callback.
 */
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;

import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

public class MyCardCouponsPage extends Page {

    public MyCardCouponsPage() {
        // No target is needed because show is overridden and never reads it, so the base class's
        // empty-target failure does not apply here.
        super(null);
    }

    @Override
    public void show(final TaokeParams taokeParams, final Activity activity, final com.alibaba.sdk.android.webview
            .UiSettings uiSettings,
                     final TradeProcessCallback callback) {
        TradeGlobals.tlogService.logi("BaichuanTLOG", "MyCardCouponsPage.show(): taoke.pid:"
                + ((taokeParams == null) ? "null" : taokeParams.pid) + " activity:" + activity.toString());

        // taokeParams and uiSettings are only logged; the task uses just the activity and
        // callback.
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            @Override
            public void runWithoutException() {
                OrderHelper.INSTANCE.showPageDefault(activity, callback, TradeGlobals.cardCouponsUrl);
            }
        }, "api_showCardCoupons");
    }

}
