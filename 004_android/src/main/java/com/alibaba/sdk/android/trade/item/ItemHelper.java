/*
 * Decodes an open item id into a numeric item id through TradeConfig.securityGuardService, and
 * opens an item page URL by delegating to TradeApi.openTradeWebView.
 */
package com.alibaba.sdk.android.trade.item;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.util.CommonUtils;

public final class ItemHelper {

    private static final class InstanceHolder {
        private static final ItemHelper INSTANCE = new ItemHelper();
    }

    private ItemHelper() {
    }

    public static ItemHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each failure path reports ILLEGAL_PARAM to the callback once and returns null, so callers
     * only need to check for null and stop.
     */
    public static Long parseItemId(String openItemId, TradeProcessCallback tradeProcessCallback) {
        if (openItemId == null) {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
            return null;
        } else {
            // 解析商品ID
            Long itemId = TradeConfig.securityGuardService.analyzeItemId(openItemId);
            if (itemId == null) {
                CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
                return null;
            } else {
                return itemId;
            }
        }
    }

    public static void openItemDetail(Activity activity, TradeProcessCallback tradeProcessCallback,
            String webviewUrl) {
        // openTradeWebView is static, so calling it through getInstance() has the same effect as a
        // direct call; the result arrives under RequestCode.OPEN_H5_TRADE.
        TradeApi.getInstance().openTradeWebView(activity, tradeProcessCallback, webviewUrl);
    }
}
