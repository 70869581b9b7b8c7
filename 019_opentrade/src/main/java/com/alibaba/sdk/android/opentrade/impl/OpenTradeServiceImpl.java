package com.alibaba.sdk.android.opentrade.impl;

import android.app.Activity;

import com.alibaba.sdk.android.opentrade.OpenTradeService;
import com.alibaba.sdk.android.opentrade.task.CreateOrderTask;
import com.alibaba.sdk.android.opentrade.task.PayOrderTask;
import com.alibaba.sdk.android.opentrade.callback.CreateOrderCallback;
import com.alibaba.sdk.android.opentrade.callback.TradeProcessCallback;

import java.util.Map;

/**
 * Each call builds a new task from its arguments and callback, then starts it. Results go back
 * only through the callback. Every input goes through the constructor, so execute gets an empty
 * Void array.
 */
public final class OpenTradeServiceImpl implements OpenTradeService {
    @Override
    public final void createOrder(Activity activity, String orderKey, Long orderNumber, String optionKey, Long optionNumber, Map<String, Object> extraParams, CreateOrderCallback createOrderCallback) {
        new CreateOrderTask(activity, orderKey, orderNumber, optionKey, optionNumber, extraParams, createOrderCallback).execute(new Void[0]);
    }

    @Override
    public final void showPayOrder(Activity activity, Long orderId, String orderKey, String orderValue, long orderAmount, String orderNote, TradeProcessCallback tradeProcessCallback) {
        new PayOrderTask(activity, orderId, orderKey, orderValue, orderAmount, orderNote, tradeProcessCallback).execute(new Void[0]);
    }
}
