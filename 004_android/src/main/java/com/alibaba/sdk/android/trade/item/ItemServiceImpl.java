/*
 * Opens item detail pages and arbitrary H5 pages in TradeWebViewActivity for the ItemService
 * interface. Each method hands its work to CommonUtils.startInitWaitTask as a task with a name,
 * and the detail tasks build a URL from TradeConfig.currentSnapIdUrl and open it through
 * ItemHelper. Methods taking an open item id first decode it with ItemHelper.parseItemId. The
 * taoke variants also require taokeParams with a non-empty pid and call
 * TaokeTraceManager.requestTaokeTrace before the page opens.
 */
package com.alibaba.sdk.android.trade.item;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.impl.TaokeTraceManager;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

public final class ItemServiceImpl implements ItemService {

    @Override
    public final void showItemDetailByItemId(final Activity activity,
            final TradeProcessCallback callback, UiSettings uiSettings, final long itemId,
            final int mode, final Map<String, String> params) {

        // api_sdk对应的初始化检查待结果完成信号
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {

            @Override
            public final void runWithoutException() {
                // Null params encode to the empty string.
                String encodedParms = (params != null) ? HttpHelper.encodeRequest(params) : "";
                // The item id replaces %s in the current snap id template, e.g. 12345 gives a URL
                // ending in ?id=12345.
                String showdetailurl = String.format(TradeConfig.currentSnapIdUrl, itemId,
                        encodedParms);
                // An empty URL ends the task without calling back.
                if (TextUtils.isEmpty(showdetailurl)) {
                    return;
                }
                ItemHelper.getInstance().openItemDetail(activity, callback, showdetailurl);
            }
        }, "api_showItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByItemId(final Activity activity,
            final TradeProcessCallback callback, UiSettings uiSettings, final long itemId,
            final int mode, final Map<String, String> params, final TaokeParams taokeParams) {
        // api_sdk对应的初始化检查待结果完成信号
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {

            @Override
            public final void run() {

                // The taoke parameters are checked before any other work; a missing object or an
                // empty pid reports ILLEGAL_PARAM and opens nothing.
                if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }

                String encodedParms = (params != null) ? HttpHelper.encodeRequest(params) : "";
                String showdetailurl = String.format(TradeConfig.currentSnapIdUrl, itemId,
                        encodedParms);
                if (showdetailurl == null) {
                    return;
                }
                // 保存淘客参数
                TaokeTraceManager.getInstance().requestTaokeTrace(itemId, taokeParams);
                // The trace is requested just before the page opens and only once a URL has been
                // built, using the same item id as the page.
                ItemHelper.getInstance().openItemDetail(activity, callback, showdetailurl);
            }
        }, "api_showTaokeItemDetail");
    }

    @Override
    public final void showItemDetailByOpenItemId(final Activity activity,
            final TradeProcessCallback callback, UiSettings uiSettings, final String openItemId,
            final int mode, final Map<String, String> params) {

        // api_sdk对应的初始化检查待结果完成信号
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {

            @Override
            public final void runWithoutException() {

                // 解析商品ID
                Long itemId = ItemHelper.parseItemId(openItemId, callback);
                if (itemId == null) {
                    return;
                }
                String encodedParms = (params != null) ? HttpHelper.encodeRequest(params) : "";
                String showdetailurl = String.format(TradeConfig.currentSnapIdUrl, itemId,
                        encodedParms);
                if (TextUtils.isEmpty(showdetailurl)) {
                    return;
                }
                ItemHelper.getInstance().openItemDetail(activity, callback, showdetailurl);
            }
        }, "api_showItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByOpenItemId(final Activity activity,
            final TradeProcessCallback callback, UiSettings uiSettings, final String openItemId,
            final int mode, final Map<String, String> params, final TaokeParams taokeParams) {
        // api_sdk对应的初始化检查待结果完成信号
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {

            @Override
            public final void run() {

                if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }

                // 解析商品ID
                Long itemId = ItemHelper.parseItemId(openItemId, callback);
                if (itemId == null) {
                    return;
                }

                String encodedParms = (params != null) ? HttpHelper.encodeRequest(params) : "";
                String showdetailurl = String.format(TradeConfig.currentSnapIdUrl, itemId,
                        encodedParms);

                if (TextUtils.isEmpty(showdetailurl)) {
                    return;
                }
                // 保存淘客参数
                TaokeTraceManager.getInstance().requestTaokeTrace(itemId, taokeParams);
                ItemHelper.getInstance().openItemDetail(activity, callback, showdetailurl);
            }
        }, "api_showTaokeItemDetail");
    }

    @Override
    public final void showPage(final Activity activity,
                               final TradeProcessCallback callback, UiSettings uiSettings, final String url) {
        // The URL is checked before the task is handed off, so an empty or null URL reports
        // ILLEGAL_PARAM at once and no task starts.
        if (TextUtils.isEmpty(url)) {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
            return;
        }

        // api_sdk对应的初始化检查待结果完成信号
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {

            @Override
            public final void runWithoutException() {
                // startWebViewPage adds the caller extra set to "showPage", which the item detail
                // paths leave out.
                TradeApi.getInstance().startWebViewPage(activity, callback, url);
            }
        }, "api_showPage");
    }
}
