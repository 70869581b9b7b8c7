/*
 * Carries an order filter and hands the whole page to MyOrdersNavigator, which receives the status
 * and allOrder values through params.
 */
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.myorders.MyOrdersNavigator;

public class MyOrdersPage extends Page {

    public MyOrdersPage(int status, boolean allOrder) {
        super(null);
        // Both values are boxed into the Object map as Integer and Boolean; target stays null
        // because show is overridden.
        setParam("status", status);
        setParam("allOrder", allOrder);
    }

    @Override
    public void show(TaokeParams taokeParams, Activity activity, com.alibaba.sdk.android.webview.UiSettings uiSettings,
                     TradeProcessCallback callback) {
        TradeGlobals.tlogService.logi("BaichuanTLOG",
                "MyOrdersPage.show(): taoke.pid:" + ((taokeParams == null) ? "null" : taokeParams.pid) + " activity:" + activity.toString());
        // taokeParams and uiSettings are only logged.
        MyOrdersNavigator.INSTANCE.showMyOrders(this, activity, callback);
    }

}
