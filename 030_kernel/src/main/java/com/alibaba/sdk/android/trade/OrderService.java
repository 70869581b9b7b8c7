/*
 * Declares the trade calls that lead to ordering. showOrder and showTaokeOrder open the order
 * confirm page; the WithSKU calls open one item's buy page with its SKU panel. The Tv variants
 * take the same arguments as their non-Tv counterparts. Taoke variants add TaokeParams, and every
 * call reports to a TradeProcessCallback.
 */
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;

import java.util.List;
import java.util.Map;

/** The order confirm page for items, and the buy page (with its SKU panel) for one item. */
public interface OrderService {

    /**
     * orderItems may hold several items for one confirm page.
     */
    void showOrder(Activity activity, TradeProcessCallback callback, List<OrderItem> orderItems);

    /**
     * The Taoke form takes a single OrderItem rather than a list.
     */
    void showTaokeOrder(Activity activity, TradeProcessCallback callback, OrderItem orderItem, TaokeParams taokeParams);

    void showOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String itemId,
                          Map<String, String> exParams);

    void showTvOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String itemId,
                            Map<String, String> exParams);

    void showTaoKeOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String itemId,
                               Map<String, String> exParams, TaokeParams taokeParams);

    void showTaoKeTvOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String itemId,
                                 Map<String, String> exParams, TaokeParams taokeParams);
}
