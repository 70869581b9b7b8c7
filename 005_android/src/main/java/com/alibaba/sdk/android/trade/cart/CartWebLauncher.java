/*
 * Starts TradeWebViewActivity for result with request code OPEN_H5_TRADE, opening either the fixed
 * cart url or an item page set up for adding to cart. The add-to-cart path stores the callback in
 * CallbackContext and builds the url from the item id resolved by the security service. For taoke
 * calls, a plugin configuration value decides whether a third-party token url is swapped in or an
 * asynchronous trace is recorded.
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
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * the web entry for cart
 */
public class CartWebLauncher {

    public static final String TAG = CartWebLauncher.class.getSimpleName();

    /**
     * Both launch methods are static, so this shared instance carries no state, and callers reach
     * the methods through it.
     */
    public static final CartWebLauncher INSTANCE = new CartWebLauncher();

    private CartWebLauncher() {
    }

    public static void openCartPage(final Activity activity, HashMap<String, String> uiContextParams) {

        Intent intent = new Intent(activity, TradeWebViewActivity.class);

        intent.putExtra("url", TradeGlobals.showCartUrl);
        intent.putExtra("title", ResourceUtils.getString("com_taobao_tae_sdk_cart_title"));
        // A null map is left out of the intent rather than put as a null extra.
        if (uiContextParams != null) {
            intent.putExtra("ui_contextParams", uiContextParams);
        }

        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);

    }

    public static void openAddToCartPage(final Activity activity,
                                       final TradeProcessCallback tradeProcessCallback,
                                       String title, final String openItemId,
                                       Map<String, String> exParams, final TaokeParams taokeParams,
                                       final String taokeTraceTag, HashMap<String, String> uiContextParams) {

        CallbackContext.tradeProcessCallback = tradeProcessCallback ;

        String url = buildAddToCartUrl(openItemId, exParams);

        // A null url means the open id was null or could not be resolved to a numeric id. The call
        // then fails with code 651 and nothing is launched.
        if (url == null) {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.create(651));
            return;
        }

        Long itemId;

        // The open id is resolved a second time here. Tracing is skipped for non-taoke calls or
        // when the id cannot be resolved, but the page still opens.
        if (null != taokeParams && null != (itemId = TradeGlobals.securityService.analyzeItemId(openItemId))) {

            // Any value other than 1, including the default 2, takes the asynchronous trace
            // branch.
            if (TradeGlobals.pluginConfigurations.getIntValue("TAOKE_TRACE_TYPE", 2) == 1) {//traceTaokeToken
                // The token URL replaces the item URL only when the call succeeded with one.
                Result<String> token = TaokeTraceClient.INSTANCE.getThirdPartyToken(itemId, url, taokeParams.pid, taokeParams.unionId);
                if (token.isSuccess() && !TextUtils.isEmpty(token.data)) {
                    url = token.data;
                }
            } else {
                TaokeTraceClient.INSTANCE.traceTaokeItemAsync(itemId, url, taokeParams, taokeTraceTag);
            }
        }

        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // Unlike openCartPage, the context map is always put, even when null.
        intent.putExtra("ui_contextParams", uiContextParams);
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }

    /**
     * Builds the item page url that opens the sku panel for adding to cart, or null if the item id cannot be resolved.
     */
    private static String buildAddToCartUrl(String openItemId, Map<String, String> exParams) {
        if (openItemId == null) {
            return null;
        }
        Long itemId = TradeGlobals.securityService.analyzeItemId(openItemId);
        if (itemId == null) {
            return null;
        }
        // An empty encoding adds nothing, so the url never gets a bare trailing ampersand.
        String encodedParams = "";
        if (exParams != null) {
            encodedParams = HttpHelper.encodeRequest(exParams);
        }
        // The encoded exParams follow the item id, then action_tae=cart and from_tae=true are
        // appended as query parameters, and the fragment is set to "sku".
        String itemUrl = String.format(TradeGlobals.tbItemDetailUrl, itemId) + (TextUtils.isEmpty(encodedParams) ? "" : "&" + encodedParams);
        // Uri.Builder URL-encodes the two added parameters, and setting the fragment replaces any
        // fragment already in the template with sku.
        return Uri.parse(itemUrl).buildUpon()
                .appendQueryParameter("action_tae", "cart")
                .appendQueryParameter("from_tae", "true")
                .fragment("sku").build().toString();
    }
}
