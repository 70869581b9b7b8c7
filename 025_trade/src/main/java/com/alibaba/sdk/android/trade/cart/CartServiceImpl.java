/*
 * Implements the cart service: opening the cart page, opening an item's add-to-cart page with or
 * without taoke parameters, building add-to-cart URLs without opening anything, and testing a URL
 * against the cart-success pattern. The two page-opening add methods log the call, turn the given
 * id into a numeric item id, and fall back to TradeConfigs.defaultTradeProcessCallback when no
 * callback is given. They reject bad input through CommonUtils.onFailure and share addItemToCart,
 * which defers the work through CommonUtils.startInitWaitTask and ends in
 * CartNavigator.openCartUrl. An id made only of digits is used as it is. Any other id goes to
 * SdkContext.securityService.analyzeItemId, and stays unresolved when that service is null.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.cart.data.ALBBThemeType;
import com.alibaba.sdk.android.trade.impl.SdkContext;
import com.alibaba.sdk.android.trade.impl.TaokeTracker;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.util.ParamEncoder;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CartServiceImpl implements CartService {

    /**
     * Swaps a null callback for the configured default, then runs the body through
     * startInitWaitTask under the task name api_showCart. The body makes the callback the global
     * one in CallbackContext before opening the cart, so the page result can reach it.
     */
    @Override
    public final void showCart(final Activity activity, TradeProcessCallback callbackIn) {
        TradeProcessCallback callback = callbackIn;
        if (callbackIn == null) {
            callback = TradeConfigs.defaultTradeProcessCallback;
        }
        final TradeProcessCallback tradeProcessCallback = callback;
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            public final void runWithoutException() {
                CallbackContext.tradeProcessCallback = tradeProcessCallback;
                // These three context params travel to the web view as the ui_contextParams extra.
                // addItemToCart builds the same set.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("trade_api", "showCart");
                params.put("h5WebViewType", "taobaoH5");
                params.put("isv_code", TradeConfigs.defaultISVCode);
                SdkContext.logService.logi("BaichuanTLOG",
                        "CartServiceImpl.showCart(): " +
                                "params:" + ParamEncoder.encode(params) +
                                " activity:" + activity.toString());
                CartNavigator.openCart(activity, params);
            }
        }, "api_showCart");
    }

    /**
     * The call is logged before any check, so a rejected openItemId is still recorded. Only the id
     * is validated; title and otherParams pass through as given.
     */
    @Override
    public final void addItem2Cart(final Activity activity, TradeProcessCallback callbackIn,
                                   String title, String openItemIdIn, Map<String, String> otherParams) {
        SdkContext.logService.logi("BaichuanTLOG",
                "CartServiceImpl.addItem2Cart(): " +
                        "exParams:" + ParamEncoder.encode(otherParams) +
                        " title:" + title +
                        " openItemId:" + openItemIdIn + 
                        " activity:" + activity.toString());
        /**
         * verify itemid
         */
        String itemId = null;
        if (!TextUtils.isEmpty(openItemIdIn)) {
            // For example, "12345" passes the digits-only regex and is kept. "a1b2" goes to
            // analyzeItemId, and a null result leaves itemId null.
            if (openItemIdIn.matches("^\\d+$")) {
                itemId = openItemIdIn;
            } else {
                SecurityService securityService = SdkContext.securityService;
                if (securityService != null) {
                    Long resolvedId = securityService.analyzeItemId(openItemIdIn);
                    itemId = resolvedId == null ? null : String.valueOf(resolvedId);
                }
            }
        }
        /**
         * verify callback
         */        
        TradeProcessCallback tradeProcessCallback = callbackIn != null ? callbackIn : TradeConfigs.defaultTradeProcessCallback;        
        /**
         * check params
         */
        if (TextUtils.isEmpty(itemId)) {
            // Reached for an empty id, an id that cannot be resolved, or a non-digit id when no
            // security service is set. It reports code 14 naming openItemId and returns before any
            // task is started.
            com.alibaba.sdk.android.ResultCode code = ResultCode.create(14, "openItemId");
            CommonUtils.onFailure(tradeProcessCallback, code);
            return;
        }
        // Passes null taokeParams, so CartNavigator skips taoke tracing on this path.
        addItemToCart(activity, tradeProcessCallback, title, itemId, otherParams, null,
                "api_addItem2Cart", "CartService.addItem2Cart");
    }

    /**
     * Resolves the id the same way as addItem2Cart. It also requires taokeParams with a non-empty
     * pid, and any missing piece fails with a single code 14 that lists all three names.
     */
    @Override
    public final void addTaoKeItem2Cart(final Activity activity, TradeProcessCallback callbackIn,
                                        String title, String openItemIdIn, Map<String, String> otherParams,
                                        TaokeParams taokeParams) {
        SdkContext.logService.logi("BaichuanTLOG",
                "CartServiceImpl.addTaoKeItem2Cart(): " +
                        "exParams:" + ParamEncoder.encode(otherParams) +
                        " title:" + title +
                        " openItemId:" + openItemIdIn +
                        " taoke.pid:" + (taokeParams == null ? "null" : taokeParams.pid) +
                        " activity:" + activity.toString());        
        /**
         * verify itemid
         */             
        String itemId = null;
        if (!TextUtils.isEmpty(openItemIdIn)) {
            if (openItemIdIn.matches("^\\d+$")) {
                itemId = openItemIdIn;
            } else {
                SecurityService securityService = SdkContext.securityService;
                if (securityService != null) {
                    Long resolvedId = securityService.analyzeItemId(openItemIdIn);
                    itemId = resolvedId == null ? null : String.valueOf(resolvedId);
                }
            }
        }
        /**
         * verify callback
         */                  
        TradeProcessCallback tradeProcessCallback = callbackIn != null ? callbackIn : TradeConfigs.defaultTradeProcessCallback;
        /**
         * check params
         */
        if ((taokeParams == null) || TextUtils.isEmpty(taokeParams.pid) || TextUtils.isEmpty(itemId)) {
            com.alibaba.sdk.android.ResultCode code = ResultCode.create(14, "openItemId, taokeParams, taokeParams.pid");
            CommonUtils.onFailure(tradeProcessCallback, code);
            return;
        }
        // The open biz code CartService.addTaoKeItem2Cart is forwarded to the taoke trace in
        // CartNavigator when the trace type is not 1.
        addItemToCart(activity, tradeProcessCallback, title, itemId, otherParams, taokeParams,
                "api_addTaoKeItem2Cart", "CartService.addTaoKeItem2Cart");
    }

    /**
     * Returns a URL string instead of opening a page. The result is null for a null or empty id,
     * for an id that cannot be resolved, or when the UI bus filters throw.
     */
    @Override
    public final String addItem2CartUrlWithItemId(String itemId, ALBBThemeType themeType) {
        if (itemId == null) {
            return null;
        }
        Long iId = null;
        if (!TextUtils.isEmpty(itemId)) {
            if (itemId.matches("^\\d+$")) {
                iId = Long.valueOf(itemId);
            } else {
                SecurityService securityService = SdkContext.securityService;
                if (securityService != null) {
                    iId = securityService.analyzeItemId(itemId);
                }
            }
            if (iId == null) {
                return null;
            }
            // The detail URL format is filled with the resolved id and an empty string as its
            // second argument.
            String itemUrl = String.format(SdkContext.itemDetailUrlFormat, iId, "");
            Uri uri = null;
            // themeType only adds an ALBBThemeType parameter holding the enum constant's name. For
            // example, id 42 with a theme X gives the detail URL plus
            // action_tae=cart&from_tae=true&ALBBThemeType=X#sku.
            if (themeType != null) {
                Uri.Builder uriBuilder = Uri.parse(itemUrl).buildUpon();
                uriBuilder.appendQueryParameter("action_tae", "cart").
                        appendQueryParameter("from_tae", "true").
                        appendQueryParameter("ALBBThemeType", themeType.name()).
                        fragment("sku");
                uri = uriBuilder.build();
            } else {
                Uri.Builder uriBuilder = Uri.parse(itemUrl).buildUpon();
                uriBuilder.appendQueryParameter("action_tae", "cart").
                        appendQueryParameter("from_tae", "true").
                        fragment("sku");
                uri = uriBuilder.build();
            }
            if (uri == null) {
                return null;
            }
            String url = uri.toString();
            try {
                // The URL passes through the default UIBus filter chain as scenario 1, with
                // ui_contextParams mapped to null. The string the filters return is the method's
                // result.
                UIBusRequest uiBusRequest = new UIBusRequest();
                uiBusRequest.scenario = 1;
                uiBusRequest.url = url;
                uiBusRequest.extraParams = new HashMap<>();
                uiBusRequest.extraParams.put("ui_contextParams", null);
                return UIBus.getDefault().doFilters(uiBusRequest);
            } catch (Exception e) {
                AliSDKLogger.e("ui", "fail to execute do filters for url " + uri + ", the error message is " + e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    @Override
    public final String addTaokeItem2CartUrlWithItemId(String itemId, ALBBThemeType themeType, TaokeParams taokeParams) {
        // Taoke tracing below only records the URL and never changes what is returned.
        String str = addItem2CartUrlWithItemId(itemId, themeType);
        if (taokeParams != null && itemId != null) {
            Long tmpItemId;
            if (itemId.matches("^\\d+$")) {
                tmpItemId = Long.valueOf(itemId);
            } else {
                SecurityService securityService = SdkContext.securityService;
                // The id is resolved a second time here because addItem2CartUrlWithItemId keeps
                // its resolved id local. Tracing is skipped when that resolution fails.
                tmpItemId = securityService == null ? null : securityService.analyzeItemId(itemId);
            }
            if (tmpItemId != null) {
                TaokeTracker.INSTANCE.traceItemUrl(tmpItemId, str, taokeParams, "CartService.addTaoKeItem2Cart");
            }
        }
        return str;
    }

    /**
     * Matcher.matches() requires the whole URL to fit SdkContext.cartSuccessUrlPattern, so a match
     * on only part of the URL returns false. The pattern is compiled again on every call.
     */
    @Override
    public final boolean checkIsAddItemToCartSuccess(String url) {
        Pattern pattern = Pattern.compile(SdkContext.cartSuccessUrlPattern);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    /**
     * Shared tail of both add methods, run under the caller's task name. When itemId is all
     * digits, as every id that passed the callers' regex is, iId stays itemId unchanged. The same
     * three context params as showCart are then passed to CartNavigator.openCartUrl together with
     * the taoke data and open biz code.
     */
    private void addItemToCart(final Activity activity, TradeProcessCallback callbackIn,
                               final String title,
                               final String itemId,
                               final Map<String, String> otherParams,
                               final TaokeParams taokeParams, String taskName, final String openBizCode) {
        TradeProcessCallback callback = callbackIn;
        if (callbackIn == null) {
            callback = TradeConfigs.defaultTradeProcessCallback;
        }
        final TradeProcessCallback tradeProcessCallback = callback;
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            public final void runWithoutException() {
                String iId = null;
                if (!TextUtils.isEmpty(itemId)) {
                    if (itemId.matches("^\\d+$")) {
                        iId = itemId;
                    } else {
                        SecurityService securityService = SdkContext.securityService;
                        if (securityService != null) {
                            iId = String.valueOf(securityService.analyzeItemId(itemId));
                        }
                    }
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("trade_api", "showCart");
                params.put("h5WebViewType", "taobaoH5");
                params.put("isv_code", TradeConfigs.defaultISVCode);
                CartNavigator.openCartUrl(activity, tradeProcessCallback, title, iId, otherParams, taokeParams, openBizCode, params);
            }
        }, taskName);

    }
}
