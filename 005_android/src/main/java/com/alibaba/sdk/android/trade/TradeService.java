/*
 * Declares the single entry point for opening a trade page.
 */
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.page.Page;
import com.alibaba.sdk.android.webview.UiSettings;

/** Shows a trade page. */
public interface TradeService {

    /**
     * Opens page from activity; taokeParams and uiSettings go along with it, and callback hears
     * the outcome.
     */
    void show(Page page, TaokeParams taokeParams, Activity activity, UiSettings uiSettings, TradeProcessCallback callback);
}
