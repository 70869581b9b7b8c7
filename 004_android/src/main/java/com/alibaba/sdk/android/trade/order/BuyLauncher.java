/*
 * Builds a buy URL for an item and opens it through TradeNavigator, reporting it to TaokeReporter
 * first when the id can be analyzed. openBuy checks taokeParams and openItemId and gets a numeric
 * id from TradeConfig.itemIdAnalyzer. It fills TradeConfig.ITEM_URL_FORMAT, then adds the buy
 * query parameters and a fragment. BuyLauncher cannot be built from outside, and openBuy is
 * static.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeReporter;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.impl.TradeNavigator;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;

import java.util.Map;

public final class BuyLauncher
{

    private BuyLauncher()
    {
    }

    public static void openBuy(Activity activity, TradeProcessCallback tradeProcessCallback, String openItemId, Map<String, String> map, TaokeParams taokeParams, boolean isTV)
    {
        // && binds tighter than ||. A null taokeParams is allowed, a non-null one needs a pid, and
        // openItemId must never be empty.
        if (taokeParams != null && TextUtils.isEmpty(taokeParams.pid) || TextUtils.isEmpty(openItemId))
        {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.create(14, new Object[] {
                "taokeParams, taokeParams.pid, openItemId"
            }));
            return;
        }
        // If the analyzer returns null, url stays null and the call fails below with code 651.
        Long itemId = TradeConfig.itemIdAnalyzer.analyzeItemId(openItemId);
        String url = null;
        if (itemId != null)
        {
            String query = "";
            if (map != null)
            {
                query = HttpHelper.encodeRequest(map);
            }
            // The fragment is "sku", or "tvsku" when isTV is true.
            String fragment = "sku";
            if (isTV)
            {
                fragment = (new StringBuilder()).append("tv").append("sku").toString();
            }
            // Uri.buildUpon appends action_tae=buy and from_tae=true after any query already
            // written by the format. It then sets the fragment, so the URL ends with, for example,
            // &action_tae=buy&from_tae=true#tvsku.
            url = Uri.parse(String.format(TradeConfig.ITEM_URL_FORMAT, new Object[] {
                itemId, query
            })).buildUpon().appendQueryParameter("action_tae", "buy").appendQueryParameter("from_tae", "true").fragment(fragment).build().toString();
        }
        if (url == null)
        {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.create(651, new Object[0]));
            return;
        }
        // Reporting depends only on the id parsing, so it also runs when taokeParams is null.
        Long reportItemId = TradeConfig.itemIdAnalyzer.analyzeItemId(openItemId);
        if (reportItemId != null)
        {
            TaokeReporter.INSTANCE.reportUrl(reportItemId, url, taokeParams);
        }
        // Navigation always follows a successful URL build, whether or not the report above was
        // sent.
        TradeNavigator.openTradeUrl(activity, tradeProcessCallback, url);
    }

    /**
     * This is the only instance, because the constructor is private. openBuy is static and does
     * not need it.
     */
    public static final BuyLauncher INSTANCE = new BuyLauncher();

}
