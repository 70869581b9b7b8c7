package com.alibaba.sdk.android.trade.handler;

import android.text.TextUtils;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

import java.io.Serializable;

/**
 * Opens an item page (the context's trade_itemId, of source trade_itemType) as an H5 page in the
 * trade web view, at the URL the subclass builds; the page's context parameters name the kind of
 * page (h5WebViewType). A taoke call is traced for that URL.
 */
public abstract class H5Handler implements HandlerAction {

    protected final HandlerInfo info;

    public H5Handler(HandlerInfo info) {
        this.info = info;
    }

    protected abstract String buildUrl(int source, String itemId);

    protected abstract String getSource();

    @Override
    public boolean execute(HandlerContext handlerContext) {
        String itemId = handlerContext.getContextParameter("trade_itemId");
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        int source = 0;
        try {
            source = Integer.parseInt(handlerContext.getContextParameter("trade_itemType"));
        } catch (NumberFormatException e) {
            // no source given
        }
        String url = buildUrl(source, itemId);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Object callback = handlerContext.getExtraParameter("trade_tradeProcessCallback");
        TaokeParams taokeParams = (TaokeParams) handlerContext.getExtraParameter("trade_taokeParam");
        if (taokeParams != null) {
            TaokeTraceClient.INSTANCE.traceTaokeItemAsync(Long.valueOf(itemId), url, taokeParams,
                    handlerContext.getContextParameter("trade_api"));
        }
        handlerContext.setContextParameter("h5WebViewType", getSource());
        OrderHelper.showPageWithParams(handlerContext.activity,
                callback instanceof TradeProcessCallback ? (TradeProcessCallback) callback : null, url,
                (Serializable) handlerContext.getContextParameters());
        return true;
    }
}
