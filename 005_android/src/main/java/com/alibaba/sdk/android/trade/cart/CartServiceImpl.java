/*
 * Implements the cart API: showing the cart page, and adding an item to the cart either plain or
 * with taoke parameters. Every entry replaces a null callback with the default and validates
 * inputs, reporting code 14 through CommonUtils.onFailure. The real work is deferred to
 * CommonUtils.startInitWaitTask under a per-API task name. That deferred work builds a fixed map
 * of UI context parameters and passes it to CartWebLauncher, which starts the web page.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cart service implementation.
 */
public final class CartServiceImpl implements CartService {

    @Override
    public final void showCart(final Activity activity, final TradeProcessCallback callback) {

        final TradeProcessCallback callbackOrDefault = callback == null ? TradeConfigs.defaultTradeProcessCallback : callback;

        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {

            public final void runWithoutException() {
                // The chosen callback is stored in the shared static CallbackContext field before
                // the page opens, because openCartPage itself is not given the callback.
                CallbackContext.tradeProcessCallback = callbackOrDefault;

                // These three entries are the UI context passed to the page. The ISV code is read
                // from TradeConfigs when the task runs, not when showCart is called.
                HashMap<String, String> uiContextParams = new HashMap<>();
                uiContextParams.put("trade_api", "showCart");
                uiContextParams.put("h5WebViewType", "taobaoH5");
                uiContextParams.put("isv_code", TradeConfigs.defaultISVCode);

                // Calling activity.toString() here requires a non-null activity, otherwise a
                // NullPointerException is thrown inside the task.
                TradeGlobals.tlogService.logi("BaichuanTLOG", "CartServiceImpl.showCart(): " + "params:" + ResponseParser.mapToString(uiContextParams) + " activity:" + activity.toString());

                CartWebLauncher.INSTANCE.openCartPage(activity, uiContextParams);
            }

        }, "api_showCart");
    }


    @Override
    public final void addItem2Cart(Activity activity,
                                   final TradeProcessCallback tradeProcessCallback,
                                   String title, final String openItemId, Map<String, String> exParams) {
        // Logging runs before validation, so a null activity throws here and the callback is never
        // reached.
        TradeGlobals.tlogService.logi("BaichuanTLOG", "CartServiceImpl.addItem2Cart(): " + "exParams:" + ResponseParser.mapToString(exParams) + " title:" + title + " openItemId:" + openItemId + " activity:" + activity.toString());

        final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;

        // Only the open id is required. Title and exParams may be null and are passed through
        // unchanged.
        if (TextUtils.isEmpty(openItemId)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "openItemId"));
            return;
        }
        // A null taokeParams marks a plain add. The last two strings are the task name and the tag
        // used if taoke tracing runs.
        addItemToCartAsync(activity, callbackOrDefault, title, openItemId, exParams, null, "api_addItem2Cart", "CartService.addItem2Cart");
    }

    @Override
    public final void addTaoKeItem2Cart(Activity activity, TradeProcessCallback tradeProcessCallback,
                                        String title, final String openItemId, Map<String, String> exParams, TaokeParams taokeParams) {

        TradeGlobals.tlogService.logi("BaichuanTLOG", "CartServiceImpl.addTaoKeItem2Cart(): " + "exParams:" + ResponseParser.mapToString(exParams) + " title:" + title + " openItemId:" + openItemId + " taoke.pid:" + (taokeParams == null ? "null" : taokeParams.pid) + " activity:" + activity.toString());

        final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;

        // All three checks share one failure message listing the required taoke inputs, so the
        // caller cannot tell which one was missing.
        if (null == taokeParams || TextUtils.isEmpty(taokeParams.pid) || TextUtils.isEmpty(openItemId)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "openItemId, taokeParams, taokeParams.pid"));
            return;
        }

        addItemToCartAsync(activity, callbackOrDefault, title, openItemId, exParams, taokeParams, "api_addTaoKeItem2Cart", "CartService.addTaoKeItem2Cart");
    }

    private void addItemToCartAsync(final Activity activity,
                                    final TradeProcessCallback tradeProcessCallback,
                                    final String title,
                                    final String openItemId, final Map<String, String> exParams,
                                    final TaokeParams taokeParams, String taskName, final String taokeTraceTag) {
        // Both callers already substitute the default, so here the callback passed in is kept as
        // it is.
        final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;

        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {

            public final void runWithoutException() {
                HashMap<String, String> uiContextParams = new HashMap<>();
                // The trade_api value is showCart here too, so the add-to-cart page gets the same
                // UI context as the cart page.
                uiContextParams.put("trade_api", "showCart");
                uiContextParams.put("h5WebViewType", "taobaoH5");
                uiContextParams.put("isv_code", TradeConfigs.defaultISVCode);

                // Resolving the item id, failing on an unresolved id, and any taoke tracing all
                // happen inside openAddToCartPage.
                CartWebLauncher.INSTANCE.openAddToCartPage(activity,
                        callbackOrDefault, title, openItemId, exParams, taokeParams, taokeTraceTag, uiContextParams);
            }

        }, taskName);
    }
}
