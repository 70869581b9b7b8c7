/*
 * Declares opening a shop's page by numeric shop id, with a TradeProcessCallback for the outcome,
 * UiSettings for the page, extra params and TaokeParams.
 */
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

/** A shop's page by its shop id. */
public interface ShopService {

    void showShopByShopId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, long shopId,
                          int openType, Map<String, String> params, TaokeParams taokeParams);
}
