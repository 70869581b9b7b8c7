/*
 * Opens global item detail pages for an item, given either an open item id or a numeric id, with
 * optional taoke tracing. Each public method uses the default trade callback when none is passed.
 * It rejects missing required input through CommonUtils.onFailure with code 14, then hands a task
 * to CommonUtils.startInitWaitTask under a task name. Inside the task the id is resolved and
 * buildItemDetailUrl fills the global url template. The taoke variants record a trace, and
 * ItemDetailNavigator opens the page.
 */
package com.alibaba.sdk.android.globaltrade.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.globaltrade.GlobalItemService;
import com.alibaba.sdk.android.globaltrade.init.GlobalTradeInitializer;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.item.ItemDetailNavigator;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.webview.UiSettings;

import java.io.Serializable;
import java.util.Map;

public final class GlobalItemDetailProvider implements GlobalItemService {
    @Override
    public final void showItemDetailByOpenItemId(final Activity activity, TradeProcessCallback callback,
                                                 UiSettings uiSettings, final String openItemId, final int flags, final Map<String, String> exParams) {
        // A null callback is replaced so that every later failure or result report has a receiver,
        // and the same substitute is passed into the task.
        final TradeProcessCallback callbackOrDefault = callback == null ? TradeConfigs.defaultTradeProcessCallback : callback;
        if (TextUtils.isEmpty(openItemId)) {
            // A null or empty open id fails immediately with code 14 naming the parameter, and no
            // task is started.
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "itemId"));
            return;
        }
        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {
            public final void runWithoutException() {
                // The open id is converted inside the task. On a null result the method just
                // returns, leaving any report to parseOpenItemId, which is handed the callback.
                Long itemId = ItemDetailNavigator.INSTANCE.parseOpenItemId(openItemId, callbackOrDefault);
                if (itemId == null) {
                    return;
                }
                String url = buildItemDetailUrl(itemId, exParams);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // The cast to Serializable means exParams must be null or a Map implementation
                // that is Serializable, otherwise a ClassCastException is thrown at this point.
                ItemDetailNavigator.INSTANCE.openItemDetail(activity, callbackOrDefault, url, (Serializable) exParams);
            }
        }, "api_global_showItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByOpenItemId(final Activity activity, TradeProcessCallback callback,
                                                      UiSettings uiSettings, final String openItemId, final int flags, final Map<String, String> exParams,
                                                      final TaokeParams taokeParams) {
        final TradeProcessCallback callbackOrDefault = callback == null ? TradeConfigs.defaultTradeProcessCallback : callback;
        // Unlike showItemDetailByOpenItemId, only a null open id is rejected here, together with a
        // missing taokeParams or empty pid. An empty but non-null id goes on to parseOpenItemId.
        if (openItemId == null || taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "itemId, taokeParams, taokeParams.pid"));
            return;
        }
        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new Runnable() {
            @Override
            public final void run() {
                Long itemId = ItemDetailNavigator.INSTANCE.parseOpenItemId(openItemId, callbackOrDefault);
                if (itemId == null) {
                    return;
                }
                String url = buildItemDetailUrl(itemId, exParams);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // The trace is recorded before navigation, only once both the id and the url are
                // valid, and under a tag naming this API.
                TaokeTraceClient.INSTANCE.traceTaokeItem(itemId, url, taokeParams, "GlobalItemService.showTaokeItemDetailByOpenItemId");
                ItemDetailNavigator.INSTANCE.openItemDetail(activity, callbackOrDefault, url, (Serializable) exParams);
            }
        }, "api_global_showTaokeItemDetail");
    }

    @Override
    public final void showItemDetailByItemId(final Activity activity, TradeProcessCallback callback, UiSettings uiSettings,
                                             final long itemId, final int flags, final Map<String, String> exParams) {
        // A numeric id needs no parsing, so no input is checked before the task starts.
        final TradeProcessCallback callbackOrDefault = callback == null ? TradeConfigs.defaultTradeProcessCallback : callback;
        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {
            public final void runWithoutException() {
                String url = buildItemDetailUrl(itemId, exParams);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                ItemDetailNavigator.INSTANCE.openItemDetail(activity, callbackOrDefault, url, (Serializable) exParams);
            }
        }, "api_global_showItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByItemId(final Activity activity, TradeProcessCallback callback, UiSettings uiSettings,
                                                  final long itemId, final int flags, final Map<String, String> exParams, final TaokeParams taokeParams) {
        final TradeProcessCallback callbackOrDefault = callback == null ? TradeConfigs.defaultTradeProcessCallback : callback;
        // Only taokeParams and its pid are checked, since the primitive long id cannot be null.
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "itemId, taokeParams,taokeParams.pid"));
            return;
        }

        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new Runnable() {
            @Override
            public void run() {
                // The url goes straight to the trace and then to the navigator, with the trace
                // recorded first.
                String url = buildItemDetailUrl(itemId, exParams);
                TaokeTraceClient.INSTANCE.traceTaokeItem(itemId, url, taokeParams, "GlobalItemService.showTaokeItemDetailByItemId");
                ItemDetailNavigator.INSTANCE.openItemDetail(activity, callbackOrDefault, url, (Serializable) exParams);
            }
        }, "api_global_showTaokeItemDetail");
    }

    /**
     * Fills the global item detail url template with the item id and the encoded extra params.
     */
    private static String buildItemDetailUrl(long itemId, Map<String, String> exParams) {
        String encodedParams = "";
        if (exParams != null) {
            encodedParams = HttpHelper.encodeRequest(exParams);
        }
        // Example: item id 123 with null exParams formats the template with 123L and an empty
        // string. With exParams, the second argument is HttpHelper's encoding of the map.
        return String.format(GlobalTradeInitializer.globalItemDetailUrl, Long.valueOf(itemId), encodedParams);
    }
}
