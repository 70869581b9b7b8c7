/*
 * Opens item detail pages. Each public method hands its work to CommonUtils.startInitWaitTask
 * under a task name, and that work builds the page address with buildDetailUrl and passes it to
 * ItemHelper.openItemDetail. The open-id variants first turn the string id into a numeric one with
 * ItemHelper.parseItemId, while the long-id variants use the id as given. The Taoke variants also
 * require TaokeParams with a non-empty pid, reporting ILLEGAL_PARAM through the callback
 * otherwise, and request a Taoke trace for the item before the page opens. The address pattern
 * comes from GlobalTradeInitializer.globalItemDetailUrl.
 */
package com.alibaba.sdk.android.globaltrade.item;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.globaltrade.GlobalItemService;
import com.alibaba.sdk.android.globaltrade.init.GlobalTradeInitializer;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeTraceManager;
import com.alibaba.sdk.android.trade.item.ItemHelper;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

/**
 * 商品服务、提供商品详情展示能力
 */
public final class ItemServiceImpl implements GlobalItemService {

    @Override
    public final void showItemDetailByOpenItemId(Activity activity, TradeProcessCallback callback, UiSettings settings, String itemId, int flag,
            Map<String, String> urlParams) {

        // The task name "api_global_showItemDetail" is shared with showItemDetailByItemId, so both
        // entry points run under the same name.
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            @Override
            public void runWithoutException() {

                // parseItemId gets the callback as well as the raw id. On a null result this
                // method stops and makes no failure call of its own.
                Long analyzed = ItemHelper.getInstance().parseItemId(itemId, callback);
                if (analyzed == null) {
                    return;
                }

                String detail = buildDetailUrl(analyzed, urlParams);

                // An empty address ends the run before anything is opened.
                if (TextUtils.isEmpty(detail)) {
                    return;
                }

                ItemHelper.getInstance().openItemDetail(activity, callback, detail);
            }
        }, "api_global_showItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByOpenItemId(Activity activity, TradeProcessCallback callback, UiSettings settings, String itemId, int flag,
            Map<String, String> urlParams, final TaokeParams taokeParams) {
        // This variant uses a plain Runnable rather than AbsRunnable, so run() is the entry point.
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {
            @Override
            public void run() {

                // The pid check runs inside the deferred task, so an invalid TaokeParams is
                // reported only when the task runs, and always before the item id is parsed.
                if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }

                Long analyzed = ItemHelper.getInstance().parseItemId(itemId, callback);
                if (analyzed == null) {
                    return;
                }

                String detail = buildDetailUrl(analyzed, urlParams);

                if (TextUtils.isEmpty(detail)) {
                    return;
                }

                // The trace request gets the parsed numeric id and is made before the detail page
                // is opened.
                TaokeTraceManager.getInstance().requestTaokeTrace(analyzed, taokeParams);

                ItemHelper.getInstance().openItemDetail(activity, callback, detail);
            }
        }, "api_global_showTaokeItemDetail");
    }

    @Override
    public final void showItemDetailByItemId(Activity activity, TradeProcessCallback callback, UiSettings settings, final long itemId, int flag,
            Map<String, String> urlParams) {
        // There is no parsing step here; the caller's long id goes straight into the address.
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            @Override
            public void runWithoutException() {

                String detail = buildDetailUrl(itemId, urlParams);
                if (TextUtils.isEmpty(detail)) {
                    return;
                }

                ItemHelper.getInstance().openItemDetail(activity, callback, detail);
            }
        }, "api_global_showItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByItemId(Activity activity, TradeProcessCallback callback, UiSettings settings, final long itemId, int flag,
            Map<String, String> urlParams, final TaokeParams taokeParams) {

        // Shares the task name "api_global_showTaokeItemDetail" with the open-id Taoke variant.
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {
            @Override
            public void run() {
                if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }

                String detail = buildDetailUrl(itemId, urlParams);
                if (detail == null) {
                    return;
                }

                // The trace gets the caller's id unchanged, since this variant does no parsing.
                TaokeTraceManager.getInstance().requestTaokeTrace(itemId, taokeParams);

                ItemHelper.getInstance().openItemDetail(activity, callback, detail);
            }
        }, "api_global_showTaokeItemDetail");
    }

    /**
     * Fills the two slots of globalItemDetailUrl with the id and the encoded query. With a null map
     * the second slot gets "", so the format call always receives both arguments; for example, id
     * 123 with no params gives format(globalItemDetailUrl, 123, "").
     */
    private static String buildDetailUrl(long itemId, Map<String, String> urlParams) {
        String params = "";
        if (urlParams != null) {
            params = HttpHelper.encodeRequest(urlParams);
        }
        return String.format(GlobalTradeInitializer.globalItemDetailUrl, itemId, params);
    }
}
