/*
 * Exposes cart actions that run their work through CommonUtils.startInitWaitTask and delegate to
 * the static methods of CartWebLauncher. showCart stores the callback in CallbackContext and then
 * opens the cart page. The two add methods share addToCart, which passes the item, title, URL
 * parameters and optional TaokeParams on to openSkuCart.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.Map;

/**
 * 购物车服务，提供打开购物车能力
 */
public final class CartServiceImpl implements CartService {

    @Override
    public final void showCart(Activity activity, TradeProcessCallback callback) {
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            @Override
            public void runWithoutException() {
                // The callback is kept in the shared CallbackContext field because openCart takes
                // only the activity.
                CallbackContext.tradeProcessCallback = callback;
                CartWebLauncher.getInstance();
                CartWebLauncher.openCart(activity);
            }
        }, "api_showCart");
    }

    @Override
    public final void addItem2Cart(final Activity activity, final TradeProcessCallback callback, final String title, final String itemId,
            final Map<String, String> urlParams) {

        // A null TaokeParams marks a plain add with no Taoke tracing.
        addToCart(activity, callback, title, itemId, urlParams, null, "api_addItem2Cart");
    }

    @Override
    public final void addTaoKeItem2Cart(Activity activity, TradeProcessCallback callback, String title, String itemId, Map<String, String> urlParams,
            TaokeParams taokeParams) {
        // This pid check runs before the init-wait task is started, so a bad TaokeParams is
        // reported at once on the calling thread and nothing is queued.
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
            return;
        }

        addToCart(activity, callback, title, itemId, urlParams, taokeParams, "api_addTaoKeItem2Cart");
    }

    private void addToCart(final Activity activity, final TradeProcessCallback callback, final String title, final String itemId,
            final Map<String, String> urlParams, final TaokeParams taokeParams, String taskName) {

        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            @Override
            public void runWithoutException() {
                // The returned instance is not used; openSkuCart is called statically.
                CartWebLauncher.getInstance();
                CartWebLauncher.openSkuCart(activity, callback, title, itemId, urlParams, taokeParams);
            }
        }, taskName);
    }
}
