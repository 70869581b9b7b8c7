package com.alibaba.sdk.android.trade.navigation;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeOperations;

import java.io.Serializable;

public final class TradeNavigator {

    public static final TradeNavigator INSTANCE = new TradeNavigator();

    /**
     * Static pass-through to TradeOperations.openUrl. No instance state is used, so INSTANCE is
     * not needed to call it.
     */
    public static void openTradeUrl(final Activity activity, TradeProcessCallback tradeProcessCallback, String url, Serializable params) {
        TradeOperations.openUrl(activity, tradeProcessCallback, url, params);
    }

}
