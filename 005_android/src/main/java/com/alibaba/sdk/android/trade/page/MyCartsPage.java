/*
 * Opens the shopping cart through the CartService obtained from AlibabaSDK, after logging the
 * taoke pid and the activity.
 */
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;

public class MyCartsPage extends Page {

    public MyCartsPage() {
        // Target stays null because the overridden show goes straight to CartService, so the base
        // class's URL handling and empty-target failure never run.
        super(null);
    }

    @Override
    public void show(TaokeParams taokeParams, Activity activity, com.alibaba.sdk.android.webview.UiSettings uiSettings,
                     TradeProcessCallback callback) {
        TradeGlobals.tlogService.logi("BaichuanTLOG", "MyCartsPage.show(): taoke.pid:"
                + ((taokeParams == null) ? "null" : taokeParams.pid) + " activity:" + activity.toString());
        // taokeParams and uiSettings are only logged here; the cart opens with just the activity
        // and callback.
        CartService cartService = AlibabaSDK.getService(CartService.class);
        // The callback is passed on unchanged; this method reports nothing to it itself.
        cartService.showCart(activity, callback);
    }
}
