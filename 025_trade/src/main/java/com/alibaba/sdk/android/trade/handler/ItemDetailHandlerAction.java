/*
 * Turns a handler request into an item-detail page: it picks up an optional progress callback,
 * parses the item id from the context parameters, formats the id into the item-detail URL and
 * passes URL, callback and the whole context map to TradeNavigator.openTradeUrl. It returns false
 * when the id is absent or not a number, or when the URL comes out empty, and true once the page
 * has been handed on.
 */
package com.alibaba.sdk.android.trade.handler;

import android.text.TextUtils;

import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.navigation.TradeNavigator;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

import java.io.Serializable;

public class ItemDetailHandlerAction implements HandlerAction {
    private HandlerInfo handlerInfo;

    public ItemDetailHandlerAction(HandlerInfo handlerInfo) {
        this.handlerInfo = handlerInfo;
    }

    public boolean execute(HandlerContext handlerContext) {
        TradeProcessCallback tradeProcessCallback = null;
        // An extra of any other type is ignored, and the callback then stays null and is passed on
        // as null.
        Object extraParameter = handlerContext.getExtraParameter("trade_tradeProcessCallback");
        if (extraParameter instanceof TradeProcessCallback) {
            tradeProcessCallback = (TradeProcessCallback) extraParameter;
        }
        Long itemId = null;
        try {
            // parseLong also throws on null, so a missing id lands in the catch and leaves itemId
            // null.
            itemId = Long.valueOf(Long.parseLong(handlerContext.getContextParameter("trade_openId")));
        } catch (Exception e) {
            AliSDKLogger.e("ui", "fail to parse the itemId", e);
        }
        if (itemId == null) {
            return false;
        }
        // TradeGlobals.tbItemDetailUrl is a format string that takes the parsed id.
        String url = String.format(TradeGlobals.tbItemDetailUrl, new Object[]{itemId});
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The cast needs the context map to be Serializable at run time, or it throws
        // ClassCastException.
        TradeNavigator.openTradeUrl(handlerContext.activity, tradeProcessCallback, url, (Serializable) handlerContext.getContextParameters());
        return true;
    }
}
