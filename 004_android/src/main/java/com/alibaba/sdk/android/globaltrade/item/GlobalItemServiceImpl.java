/*
 * Opens an item detail page for a numeric id or a string id, with or without taoke tracing. Each
 * public method checks its arguments first and reports a bad one to the callback with code 14. It
 * then hands a task to CommonUtils.startInitWaitTask under a label: "api_global_showItemDetail" or
 * "api_global_showTaokeItemDetail". Inside the task, string ids are turned into numbers by
 * ItemHelper.parseItemId. buildItemDetailUrl then fills
 * GlobalTradeInitializer.globalItemDetailUrl, and ItemHelper.openItemDetail opens the result. The
 * taoke variants also call TaokeTraceManager.requestTaokeTrace just before opening.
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

public final class GlobalItemServiceImpl implements GlobalItemService
{
    public GlobalItemServiceImpl()
    {
    }

    @Override
    public final void showItemDetailByItemId(final Activity activity, final TradeProcessCallback callback, UiSettings uiSettings, final long itemId, final int openType, final Map<String, String> queryParams)
    {
        // There is no check on itemId, so any long value, including zero or a negative one, is
        // formatted straight into the URL.
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {

            public final void runWithoutException()
            {
                String itemDetailUrl = buildItemDetailUrl(itemId, queryParams);
                // An empty URL ends the task quietly, and this method sends no failure to the
                // callback.
                if (TextUtils.isEmpty(itemDetailUrl))
                {
                    return;
                } else
                {
                    ItemHelper.openItemDetail(activity, callback, itemDetailUrl);
                    return;
                }
            }
        }, "api_global_showItemDetail");
    }

    @Override
    public final void showItemDetailByOpenItemId(final Activity activity, final TradeProcessCallback callback, UiSettings uiSettings, final String itemId, final int openType, final Map<String, String> queryParams)
    {
        // A null or empty itemId fails at once, before a task is started, so parseItemId only ever
        // sees non-empty strings.
        if (TextUtils.isEmpty(itemId))
        {
            CommonUtils.onFailure(callback, ResultCode.create(14, new Object[] {
                "itemId"
            }));
            return;
        } else
        {
            CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {

                public final void runWithoutException()
                {
                    Long numericItemId = ItemHelper.parseItemId(itemId, callback);
                    // parseItemId receives the callback. A null result ends the task here
                    // without any further failure call from this method.
                    if (numericItemId == null)
                    {
                        return;
                    }
                    String itemDetailUrl = buildItemDetailUrl(numericItemId.longValue(), queryParams);
                    if (TextUtils.isEmpty(itemDetailUrl))
                    {
                        return;
                    } else
                    {
                        ItemHelper.openItemDetail(activity, callback, itemDetailUrl);
                        return;
                    }
                }
            }, "api_global_showItemDetail");
            return;
        }
    }

    @Override
    public final void showTaokeItemDetailByItemId(final Activity activity, final TradeProcessCallback callback, UiSettings uiSettings, final long itemId, final int openType, final Map<String, String> queryParams, final TaokeParams taokeParams)
    {
        // The code 14 message names itemId, but only taokeParams and its pid are actually checked
        // here.
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid))
        {
            CommonUtils.onFailure(callback, ResultCode.create(14, new Object[] {
                "itemId, taokeParams,taokeParams.pid"
            }));
            return;
        }
        // This task is a plain Runnable with run(), not an AbsRunnable with runWithoutException as
        // in the two non-taoke methods.
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {

            @Override
            public final void run()
            {
                String itemDetailUrl = buildItemDetailUrl(itemId, queryParams);
                // Only a null URL stops this task, whereas the other three methods stop on an
                // empty URL as well.
                if (itemDetailUrl == null)
                {
                    return;
                } else
                {
                    // The trace is requested with the boxed id before the page opens, so it is
                    // sent even if opening later fails.
                    TaokeTraceManager.requestTaokeTrace(Long.valueOf(itemId), taokeParams);
                    ItemHelper.openItemDetail(activity, callback, itemDetailUrl);
                    return;
                }
            }
        }, "api_global_showTaokeItemDetail");
    }

    @Override
    public final void showTaokeItemDetailByOpenItemId(final Activity activity, final TradeProcessCallback callback, UiSettings uiSettings, final String itemId, final int openType, final Map<String, String> queryParams, 
            final TaokeParams taokeParams)
    {
        // Only a null itemId is rejected here. An empty string goes on to parseItemId inside the
        // task.
        if (itemId == null || taokeParams == null || TextUtils.isEmpty(taokeParams.pid))
        {
            CommonUtils.onFailure(callback, ResultCode.create(14, new Object[] {
                "itemId, taokeParams, taokeParams.pid"
            }));
            return;
        }
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {

            @Override
            public final void run()
            {
                // An empty itemId passed the guard above, so it is first handled here by
                // parseItemId together with the callback.
                Long numericItemId = ItemHelper.parseItemId(itemId, callback);
                if (numericItemId == null)
                {
                    return;
                }
                String itemDetailUrl = buildItemDetailUrl(numericItemId.longValue(), queryParams);
                if (TextUtils.isEmpty(itemDetailUrl))
                {
                    return;
                } else
                {
                    // The same parsed Long used to build the URL is passed to the trace.
                    TaokeTraceManager.requestTaokeTrace(numericItemId, taokeParams);
                    ItemHelper.openItemDetail(activity, callback, itemDetailUrl);
                    return;
                }
            }
        }, "api_global_showTaokeItemDetail");
    }

    /**
     * Fills globalItemDetailUrl with the id first and the encoded query second. A null map
     * gives an empty query string, so the format still gets two arguments. For example, itemId =
     * 42 with queryParams {a=1} formats (42, HttpHelper.encodeRequest({a=1})).
     */
    private static String buildItemDetailUrl(long itemId, Map queryParams)
    {
        // This default stays in place when queryParams is null.
        String query = "";
        if (queryParams != null)
        {
            query = HttpHelper.encodeRequest(queryParams);
        }
        // The id always fills the first format argument and the query the second.
        return String.format(GlobalTradeInitializer.globalItemDetailUrl, new Object[] {
            Long.valueOf(itemId), query
        });
    }
}
