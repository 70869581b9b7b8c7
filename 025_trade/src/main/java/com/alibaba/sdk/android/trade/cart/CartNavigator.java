/*
 * Opens the trade web view activity either on the cart page or on an item's add-to-cart page.
 * openCart passes the configured cart URL straight through. openCartUrl builds an item-detail URL
 * from the item id, optionally runs it through taoke tracing, and then starts the same activity.
 * Both methods start it for a result under RequestCode.OPEN_H5_TRADE, so the calling activity gets
 * the outcome in onActivityResult. openCartUrl stores its callback in CallbackContext first, so
 * the later result can reach it.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class CartNavigator {

    public static final String TAG = CartNavigator.class.getSimpleName();
    public static final CartNavigator INSTANCE = new CartNavigator();

    /**
     * All members are static, so the only object of this class is INSTANCE.
     */
    private CartNavigator() {
    }

    /**
     * The title comes from a string resource. The ui_contextParams extra is only added when params
     * is non-null, so otherwise the activity sees no such extra at all.
     */
    public static void openCart(Activity fromActivity, HashMap<String, String> params) {
        Intent intent = new Intent(fromActivity, TradeWebViewActivity.class);
        intent.putExtra("url", TradeGlobals.showCartUrl);
        intent.putExtra("title", ResourceUtils.getString("com_taobao_tae_sdk_cart_title"));
        if (params != null) {
            intent.putExtra("ui_contextParams", params);
        }
        fromActivity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }

    public static void openCartUrl(Activity fromActivity, TradeProcessCallback tradeProcessCallback,
                                   String title, String openItemId, Map<String, String> otherParams,
                                   TaokeParams taokeParams, String openBizCode, HashMap<String, String> params) {
        // The callback is stored before any check, so even the failure path below leaves it as the
        // global trade callback.
        CallbackContext.tradeProcessCallback = tradeProcessCallback;
        String cartUrl = null;
        // Without an item id no URL is built, cartUrl stays null, and the call fails with code
        // 651.
        if (openItemId != null) {
            String queryStr = "";
            if (otherParams != null) {
                queryStr = HttpHelper.encodeRequest(otherParams);
            }
            // The encoded otherParams are joined with '&' directly after the formatted detail URL.
            // For example, otherParams {a=1} adds "&a=1".
            String itemUrl = String.format(TradeGlobals.tbItemDetailUrl, openItemId) + (TextUtils.isEmpty(queryStr) ? "" : "&" + queryStr);
            // Adds action_tae=cart and from_tae=true and sets the fragment to sku. A URL ending in
            // "&a=1" therefore becomes "...&a=1&action_tae=cart&from_tae=true#sku".
            cartUrl = Uri.parse(itemUrl).buildUpon()
                    .appendQueryParameter("action_tae", "cart")
                    .appendQueryParameter("from_tae", "true")
                    .fragment("sku").build().toString();
        }
        if (cartUrl == null) {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.create(651));
        } else {
            String targetCartUrl;
            // Taoke handling needs both taokeParams and an item id. TAOKE_TRACE_TYPE 1 uses the
            // data returned by the token call as the URL, when it succeeded with one. Any other
            // value (default 2) keeps cartUrl and only traces it.
            if (taokeParams != null && openItemId != null) {
                /**
                 * add taoke param
                 */
                if (TradeGlobals.pluginConfigurations.getIntValue("TAOKE_TRACE_TYPE", 2) == 1) {
                    Result<String> traceResult = TaokeTraceClient.getThirdPartyToken(Long.valueOf(openItemId), cartUrl, taokeParams.pid, taokeParams.unionId);
                    targetCartUrl = traceResult.isSuccess() && !TextUtils.isEmpty(traceResult.data) ? traceResult.data : cartUrl;
                } else {
                    TaokeTraceClient.INSTANCE.traceTaokeItemAsync(Long.valueOf(openItemId), cartUrl, taokeParams, openBizCode);
                    targetCartUrl = cartUrl;
                }
            } else {
                targetCartUrl = cartUrl;
            }
            // Unlike openCart, ui_contextParams is put even when params is null, and the caller's
            // title is used instead of a resource string.
            Intent intent = new Intent(fromActivity, TradeWebViewActivity.class);
            intent.putExtra("url", targetCartUrl);
            intent.putExtra("title", title);
            intent.putExtra("ui_contextParams", params);
            fromActivity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
        }
    }
}
