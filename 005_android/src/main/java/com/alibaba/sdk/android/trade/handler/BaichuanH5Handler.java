/*
 * Supplies the item detail URL for the H5 handler base class by filling the item id into
 * TradeGlobals.tbItemDetailUrl, and tags it with the source "baichuanH5".
 */
package com.alibaba.sdk.android.trade.handler;

import android.text.TextUtils;

import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

/**
 * 跳转到百川H5
 */
public class BaichuanH5Handler extends H5Handler {

    public BaichuanH5Handler(HandlerInfo info) {
        super(info);
    }

    @Override
    protected final String buildUrl(int source, String itemId) {
        String baseUrl = TradeGlobals.tbItemDetailUrl;

        // TextUtils.isEmpty(null) is true, so nothing is appended and the result is the formatted
        // base URL alone; source is not used.
        return String.format(baseUrl, itemId) + (TextUtils.isEmpty(null) ? "" : "&" + null);
    }

    @Override
    protected final String getSource() {
        return "baichuanH5";
    }
}
