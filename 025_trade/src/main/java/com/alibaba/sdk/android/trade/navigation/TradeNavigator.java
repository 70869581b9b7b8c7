package com.alibaba.sdk.android.trade.navigation;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;

import java.io.Serializable;

public final class TradeNavigator {

    public static final TradeNavigator INSTANCE = new TradeNavigator();

    /**
     * Static pass-through to OrderHelper.showPageWithParams. No instance state is used, so INSTANCE
     * is not needed to call it.
     */
    public static void openTradeUrl(final Activity activity, TradeProcessCallback tradeProcessCallback, String url, Serializable params) {
        OrderHelper.showPageWithParams(activity, tradeProcessCallback, url, params);
    }

}
