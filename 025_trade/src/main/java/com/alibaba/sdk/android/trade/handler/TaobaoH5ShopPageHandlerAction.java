package com.alibaba.sdk.android.trade.handler;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.navigation.TradeNavigator;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

import java.io.Serializable;

/**
 * Opens the shop (the context's trade_openId) as an H5 page in the trade web view: open type 2 at
 * tmallShopUrl, any other at tbShopUrl. False when no shop id is given.
 */
public class TaobaoH5ShopPageHandlerAction implements HandlerAction {
    private HandlerInfo handlerInfo;

    public TaobaoH5ShopPageHandlerAction(HandlerInfo handlerInfo) {
        this.handlerInfo = handlerInfo;
    }

    public boolean execute(HandlerContext handlerContext) {
        String shopId = handlerContext.getContextParameter("trade_openId");
        if (shopId == null) {
            return false;
        }
        String format = "2".equals(handlerContext.getContextParameter("trade_openType")) ? TradeGlobals.tmallShopUrl : TradeGlobals.tbShopUrl;
        Object callback = handlerContext.getExtraParameter("trade_tradeProcessCallback");
        TradeNavigator.openTradeUrl(handlerContext.activity, callback instanceof TradeProcessCallback ? (TradeProcessCallback) callback : null,
                String.format(format, shopId), (Serializable) handlerContext.getContextParameters());
        return true;
    }
}
