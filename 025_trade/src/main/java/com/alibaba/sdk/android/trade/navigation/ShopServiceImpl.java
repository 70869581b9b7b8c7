/*
 * Implements ShopService by turning a shop request into a UI-bus request. showShopByShopId builds
 * the bus request inside a task. The callback and taoke parameters travel as extra objects,
 * buildContextParams produces the string context map, and getPreferredHandlers picks handler
 * builders from the requested view type. The task is handed to CommonUtils.startInitWaitTask
 * instead of being run on the spot.
 */
package com.alibaba.sdk.android.trade.navigation;

import android.app.Activity;

import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ShopServiceImpl implements ShopService {
    /**
     * Copies the caller's params, fills isv_code and pid from TradeConfigs only when the caller
     * has no such key, then always overwrites the three trade_ keys. A caller key mapped to null
     * still blocks the default. Example: openId 123 and openType 1 give trade_openId "123" and
     * trade_openType "1".
     */
    static Map buildContextParams(String api, long openId, int openType, Map params) {
        HashMap contextParams = new HashMap();
        if (params != null) {
            contextParams.putAll(params);
        }
        if (!contextParams.containsKey("isv_code") && TradeConfigs.defaultISVCode != null) {
            contextParams.put("isv_code", TradeConfigs.defaultISVCode);
        }
        if (!contextParams.containsKey("pid") && TradeConfigs.defaultTaokePid != null) {
            contextParams.put("pid", TradeConfigs.defaultTaokePid);
        }
        contextParams.put("trade_api", api);
        contextParams.put("trade_openId", String.valueOf(openId));
        contextParams.put("trade_openType", String.valueOf(openType));
        return contextParams;
    }

    @Override
    public final void showShopByShopId(Activity activity, TradeProcessCallback tradeProcessCallback, final UiSettings uiSettings, long shopId, int openType, final Map<String, String> params, TaokeParams taokeParams) {
        Runnable task = new Runnable() {
            public void run() {
                Map extraParams = new HashMap();
                extraParams.put("trade_tradeProcessCallback", tradeProcessCallback);
                extraParams.put("trade_taokeParam", taokeParams);
                Map contextParams = ShopServiceImpl.buildContextParams("showShopByShopId", shopId, openType, params);
                extraParams.put("ui_contextParams", contextParams);
                UIBusRequest request = new UIBusRequest();
                request.activity = activity;
                request.url = "alisdkui://showShopByShopId";
                // The view type comes from the caller's itemDetailViewType entry; with no params
                // it is null.
                request.preferredHandlers = ShopServiceImpl.getPreferredHandlers(params == null ? null : params.get("itemDetailViewType"));
                request.extraParams = extraParams;
                request.scenario = 3;
                UIBus.getDefault().execute(request);
            }
        };
        CommonUtils.startInitWaitTask(activity, tradeProcessCallback, task, "api_showTaokeItemDetail");
    }

    /**
     * A TRADE_DETAIL_MODE other than "auto" replaces the requested view type. The result lists the
     * handler for that type first and the handler for the default web view type second, skipping
     * unknown types, and is null if both are unknown. Example: mode "auto", viewType "taobaoH5"
     * and default "taobaoNative" give [h5TaobaoShopHandlerInfoBuilder,
     * nativeTaobaoShopHandlerInfoBuilder], and the same type twice gives the name twice.
     */
    static String[] getPreferredHandlers(String viewType) {
        String stringValue = TradeGlobals.pluginConfigurations.getStringValue("TRADE_DETAIL_MODE", "auto");
        if (!"auto".equals(stringValue)) {
            viewType = stringValue;
        }
        String handler = getHandlerBuilderName(viewType);
        stringValue = getHandlerBuilderName(TradeConfigs.defaultItemDetailWebViewType);
        ArrayList handlers = new ArrayList(2);
        if (handler != null) {
            handlers.add(handler);
        }
        if (stringValue != null) {
            handlers.add(stringValue);
        }
        if (handlers.size() == 0) {
            return null;
        }
        return (String[]) handlers.toArray(new String[0]);
    }

    private static String getHandlerBuilderName(String viewType) {
        if ("taobaoH5".equals(viewType)) {
            return "h5TaobaoShopHandlerInfoBuilder";
        }
        if ("taobaoNative".equals(viewType)) {
            return "nativeTaobaoShopHandlerInfoBuilder";
        }
        return null;
    }
}
