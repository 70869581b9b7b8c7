/*
 * Resolves open item ids and opens item pages through the shared trade helpers.
 */
package com.alibaba.sdk.android.trade.item;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;

import java.io.Serializable;

/** Opens item pages in the trade web view. */
public final class ItemDetailNavigator {

    public static final ItemDetailNavigator INSTANCE = new ItemDetailNavigator();

    private ItemDetailNavigator() {
    }

    /**
     * Null when the id is missing or can't be resolved; in that case OpenItemIdConverter has
     * already told callback ILLEGAL_PARAM.
     */
    public Long parseOpenItemId(String openItemId, TradeProcessCallback callback) {
        return OpenItemIdConverter.INSTANCE.toItemId(openItemId, callback);
    }

    /**
     * Hands straight to OrderHelper.showPageWithParams, with contextParams travelling along with
     * the page.
     */
    public void openItemDetail(Activity activity, TradeProcessCallback callback, String url, Serializable contextParams) {
        OrderHelper.showPageWithParams(activity, callback, url, contextParams);
    }
}
