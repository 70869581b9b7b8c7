/*
 * Builds and launches the web pages for the cart. openCart shows the current bag address from
 * TradeConfig, and openSkuCart builds an item page address for adding that item to the cart. Both
 * start TradeWebViewActivity for a result with request code RequestCode.OPEN_H5_TRADE, passing the
 * address and the title as the "url" and "title" extras. openSkuCart also stores the callback in
 * CallbackContext and, when TaokeParams is given, starts an asynchronous Taoke trace before the
 * page opens.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeTraceManager;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.Map;

/**
 * 负责购物车的显示，数据来自TradeConfig
 */
public class CartWebLauncher {

    public static final String TAG = CartWebLauncher.class.getSimpleName();

    public static CartWebLauncher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private CartWebLauncher() {
    }

    /**
     * The holder class delays creating the instance until getInstance first reads it, and Java
     * class initialization makes that creation happen once.
     */
    private static final class SingletonHolder {
        private static final CartWebLauncher INSTANCE = new CartWebLauncher();
    }

    public static void openCart(Activity activity) {
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", TradeConfig.currentBagUrl);
        // The page title is looked up by resource name rather than passed in by the caller.
        intent.putExtra("title", ResourceUtils.getString("com_taobao_tae_sdk_cart_title"));
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }

    /**
     * 打开Web购物车
     *
     * @param activity 打开购物车的Activity
     * @param callback callback
     * @param itemId 商品id
     * @param urlParams 打开购物车URL中加入的参数
     */
    public static void openSkuCart(Activity activity, TradeProcessCallback callback, String title, String itemId,
            Map<String, String> urlParams, TaokeParams taokeParams) {

        // The callback is stored before any check, so it is already in CallbackContext even when
        // the call fails below.
        CallbackContext.tradeProcessCallback = callback;

        String url = null;
        if (null != itemId) {
            Long analyzedId = TradeConfig.securityGuardService.analyzeItemId(itemId);
            if (analyzedId != null) {
                String params = "";
                if (urlParams != null) {
                    params = HttpHelper.encodeRequest(urlParams);
                }
                // The pattern takes the numeric id and the encoded query. For example, id 123 with
                // no params gives format(currentSnapIdUrl, 123, ""), then action_tae=cart and
                // from_tae=true are appended and the fragment is set to sku.
                url = String.format(TradeConfig.currentSnapIdUrl, analyzedId, params);
                Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("action_tae", "cart").appendQueryParameter("from_tae", "true")
                        .fragment("sku").build();
                url = uri.toString();
            }
        }
        // A null itemId and an id that analyzeItemId cannot resolve both end here with
        // ILLEGAL_PARAM, and no activity is started.
        if (url == null) {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
            return;
        }

        // 手淘客
        if (taokeParams != null) {
            // The id is analyzed a second time for the trace; a null result skips only the trace,
            // and the page still opens.
            Long analyzedId = TradeConfig.securityGuardService.analyzeItemId(itemId);
            if (analyzedId != null) {
                TaokeTraceManager.getInstance().traceTaokeAsync(analyzedId, url, taokeParams);
            }
        }
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }
}
