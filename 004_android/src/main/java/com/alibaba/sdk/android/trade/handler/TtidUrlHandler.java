/*
 * Intercepts URLs starting with any of six trade page prefixes from TradeConfig (order confirm,
 * buy, order, bag, snapshot, detail). It reloads each one in the same WebView after
 * TTIDUtils.addTtid rewrites it, returning true to mark the load handled; a null URL is declined.
 */
package com.alibaba.sdk.android.trade.handler;

import android.webkit.WebView;

import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.util.TTIDUtils;
import com.alibaba.sdk.android.webview.handler.AbstractOverrideUrlHandler;

public final class TtidUrlHandler extends AbstractOverrideUrlHandler {
    @Override
    public final boolean handleWithoutException(WebView webView, String str) {
        webView.loadUrl(TTIDUtils.addTtid(str));
        return true;
    }

    @Override
    public final boolean isURLSupported(String url) {
        if (url == null) {
            return false;
        }
        return url.startsWith(TradeConfig.currentOrderConfirmUrl) || url.startsWith(TradeConfig.currentBuyUrl) || url.startsWith(TradeConfig.currentOrderUrl) || url.startsWith(TradeConfig.currentBagUrl) || url.startsWith(TradeConfig.currentSnapUrl) || url.startsWith(TradeConfig.currentDetailUrl);
    }
}
