/*
 * Opens item detail pages, by numeric item id or by open item id string; each taoke variant adds
 * TaokeParams to the same arguments.
 */
package com.alibaba.sdk.android.globaltrade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

/** Item pages of the global (cross-border) shop. */
public interface GlobalItemService {

    /**
     * All four methods share activity, callback, uiSettings, flags and exParams; they differ only
     * in how the item is named and in TaokeParams.
     */
    void showItemDetailByItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, long itemId,
                                int flags, Map<String, String> exParams);

    void showTaokeItemDetailByItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, long itemId,
                                     int flags, Map<String, String> exParams, TaokeParams taokeParams);

    void showItemDetailByOpenItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings,
                                    String openItemId, int flags, Map<String, String> exParams);

    void showTaokeItemDetailByOpenItemId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings,
                                         String openItemId, int flags, Map<String, String> exParams, TaokeParams taokeParams);
}
