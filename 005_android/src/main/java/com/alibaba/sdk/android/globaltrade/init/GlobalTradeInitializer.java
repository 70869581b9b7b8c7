package com.alibaba.sdk.android.globaltrade.init;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;

/**
 * The global item page: the trade setting "<ENV>_GLOBAL_ITEM_DETAIL_URL", a format of the item id
 * and the encoded extra parameters.
 */
public final class GlobalTradeInitializer {

    public static String globalItemDetailUrl = "http://h5.m.taobao.com/awp/core/detail.htm?id=%s&%s";

    private GlobalTradeInitializer() {
    }

    public static void init(AppContext appContext) {
        String url = AlibabaSDK.getProperty("trade", appContext.getEnvironment().name() + "_GLOBAL_ITEM_DETAIL_URL");
        if (url != null) {
            globalItemDetailUrl = url;
        }
    }
}
