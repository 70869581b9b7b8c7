/*
 * Opens order pages. showOrder and showTaokeOrder build ShowOrderTask or ShowTaokeOrderTask and
 * execute them, while the four SKU methods share openOrderPage. openOrderPage runs through
 * CommonUtils.startInitWaitTask, resolves the string id with
 * TradeConfig.securityGuardService.analyzeItemId, builds an address from
 * TradeConfig.currentSnapIdUrl marked with action_tae=buy and from_tae=true, calls the Taoke trace
 * and opens the address with TradeApi.openPage. The Taoke SKU methods check for a non-empty pid
 * before starting the task, and the TV flag changes only the page fragment.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.OrderService;
import com.alibaba.sdk.android.trade.impl.TaokeTraceManager;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.order2.ShowOrderTask;
import com.alibaba.sdk.android.trade.order2.ShowTaokeOrderTask;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;

import java.util.List;
import java.util.Map;

/**
 * 订单服务，提交订单
 */
public final class OrderServiceImpl implements OrderService {

    @Override
    public void showTaokeOrder(Activity activity, TradeProcessCallback callback, OrderItem orderItem, TaokeParams taokeParams) {
        // The order tasks are created for each call and executed right away; this method does not
        // wrap them in startInitWaitTask.
        ShowTaokeOrderTask showTaokeOrderTask = new ShowTaokeOrderTask(activity, callback, orderItem, taokeParams);
        showTaokeOrderTask.execute();
    }

    @Override
    public void showOrder(Activity activity, TradeProcessCallback callback, List<OrderItem> orderItems) {
        ShowOrderTask showOrderTask = new ShowOrderTask(activity, callback, orderItems);
        showOrderTask.execute();
    }

    @Override
    public void showOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String item_id, Map<String, String> urlParams) {
        // The plain SKU variants pass null TaokeParams and differ from the TV variant only in the
        // isTv flag.
        openOrderPage(activity, callback, title, item_id, urlParams, null, "api_showOrderWithSKU", false);
    }

    @Override
    public void showTvOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String item_id, Map<String, String> urlParams) {
        openOrderPage(activity, callback, title, item_id, urlParams, null, "api_showTvOrderWithSKU", true);
    }

    @Override
    public void showTaoKeTvOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String itemId, Map<String, String> params,
            TaokeParams taokeParams) {
        // This check runs before the task starts, so a missing pid fails at once on the caller's
        // thread.
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
            return;
        }
        openOrderPage(activity, callback, title, itemId, params, taokeParams, "api_showTaokeTvOrderWithSKU", true);
    }

    @Override
    public void showTaoKeOrderWithSKU(Activity activity, TradeProcessCallback callback, String title, String itemId, Map<String, String> params,
            TaokeParams taokeParams) {
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
            return;
        }
        openOrderPage(activity, callback, title, itemId, params, taokeParams, "api_showTaokeOrderWithSKU", false);
    }

    private void openOrderPage(final Activity activity, final TradeProcessCallback callback, final String title, final String item_id,
            final Map<String, String> urlParams, final TaokeParams taokeParams, String taskName, final boolean isTv) {
        CommonUtils.startInitWaitTask(activity, callback, new Runnable() {
            @Override
            public void run() {

                // Only a non-null TaokeParams with an empty pid fails here. A null TaokeParams is
                // allowed, which is how the plain SKU methods get through.
                if (taokeParams != null && TextUtils.isEmpty(taokeParams.pid)) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }
                String url = null;
                if (null != item_id) {
                    Long analyzedId = TradeConfig.securityGuardService.analyzeItemId(item_id);
                    if (analyzedId != null) {
                        String params = "";
                        if (urlParams != null) {
                            params = HttpHelper.encodeRequest(urlParams);
                        }
                        // The fragment picks the page section: "sku" normally, and "tvsku" when
                        // isTv is set.
                        String anchor = "sku";
                        if(isTv){
                            anchor = "tv" + anchor;
                        }
                        // For example, id 123 with no params gives format(currentSnapIdUrl, 123,
                        // ""). The Uri builder then appends action_tae=buy and from_tae=true and
                        // sets the fragment to sku or tvsku.
                        url = String.format(TradeConfig.currentSnapIdUrl, analyzedId, params);
                        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("action_tae", "buy").appendQueryParameter("from_tae", "true")
                                .fragment(anchor).build();
                        url = uri.toString();
                    }
                }
                // A null item_id and an unresolved id both end here with ILLEGAL_PARAM before
                // anything is opened.
                if (url == null) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);

                    return;
                }

                // The id is analyzed again for the trace, and traceTaokeAsync is called whenever
                // it resolves, including plain calls where taokeParams is null.
                Long itemId = TradeConfig.securityGuardService.analyzeItemId(item_id);
                if (itemId != null) {
                    TaokeTraceManager.getInstance().traceTaokeAsync(itemId, url, taokeParams);
                }
                // The instance returned by getInstance is not used; openPage is called statically.
                TradeApi.getInstance();
                TradeApi.openPage(activity, callback, url);
            }
        }, taskName);
    }
}
