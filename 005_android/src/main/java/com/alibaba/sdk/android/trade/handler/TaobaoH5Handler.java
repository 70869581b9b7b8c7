/*
 * Supplies the item detail URL for the H5 handler base class, choosing the template by source, and
 * tags it with the source "taobaoH5".
 */
package com.alibaba.sdk.android.trade.handler;

import android.text.TextUtils;

import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

/**
 * 跳转到手淘H5
 */
public class TaobaoH5Handler extends H5Handler {

    public TaobaoH5Handler(HandlerInfo info) {
        super(info);
    }

    @Override
    protected final String buildUrl(int source, String itemId) {
        String baseUrl;
        // Source 2 selects tmallItemDetailUrl and any other value selects shoutaoItemDetailUrl.
        // The item id fills the template's format slot, and because TextUtils.isEmpty(null) is
        // true, nothing is appended.
        if (source == 2) {
            baseUrl = TradeGlobals.tmallItemDetailUrl;
        } else {
            baseUrl = TradeGlobals.shoutaoItemDetailUrl;
        }

        return String.format(baseUrl, itemId) + (TextUtils.isEmpty(null) ? "" : "&" + null);
    }

    @Override
    protected final String getSource() {
        return "taobaoH5";
    }

}
