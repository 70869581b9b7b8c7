/*
 * Declares the trade calls that open item pages or any page by URL. Each call takes the calling
 * activity, a TradeProcessCallback for the outcome and UiSettings for the page. The Taoke variants
 * add TaokeParams for affiliate attribution. The ByItemId methods name the item by a numeric id,
 * and the ByOpenItemId methods by a string open id.
 */
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

/** Item pages, by item id or open item id, and any page by its URL. */
public interface ItemService {

    /**
     * exParams carries extra page parameters alongside the item id and itemType.
     */
    void showItemDetailByItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, long itemId,
                                int itemType, Map<String, String> exParams);

    void showTaokeItemDetailByItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, long itemId,
                                     int itemType, Map<String, String> exParams, TaokeParams taokeParams);

    void showItemDetailByOpenItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, String itemId,
                                    int itemType, Map<String, String> exParams);

    void showTaokeItemDetailByOpenItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings,
                                         String itemId, int itemType, Map<String, String> exParams, TaokeParams taokeParams);

    /**
     * Opens an arbitrary URL with the same callback and UiSettings, without item id or Taoke
     * parameters.
     */
    void showPage(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, String url);
}
