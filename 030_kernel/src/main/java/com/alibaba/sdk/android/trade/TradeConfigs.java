package com.alibaba.sdk.android.trade;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

/**
 * The app's trade defaults: the callback for calls that give none, the ISV code and taoke pid the
 * pages carry, and the item page to prefer ("taobaoNative", "baichuanH5" or "taobaoH5").
 */
public class TradeConfigs {

    public static TradeProcessCallback defaultTradeProcessCallback;
    public static String defaultISVCode;
    public static String defaultTaokePid;
    public static String defaultItemDetailWebViewType;
}
