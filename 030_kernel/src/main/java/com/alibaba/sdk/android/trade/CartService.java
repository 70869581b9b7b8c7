package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;

import java.util.Map;

/** The cart page, and the item page for adding an item to the cart. */
public interface CartService {

    void showCart(Activity activity, TradeProcessCallback callback);

    void addItem2Cart(Activity activity, TradeProcessCallback callback, String title, String itemId,
                      Map<String, String> exParams);

    void addTaoKeItem2Cart(Activity activity, TradeProcessCallback callback, String title, String itemId,
                           Map<String, String> exParams, TaokeParams taokeParams);
}
