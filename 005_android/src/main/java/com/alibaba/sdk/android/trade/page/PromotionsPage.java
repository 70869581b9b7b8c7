/*
 * Stores a promotion type and parameter at construction and, when shown, reads them back and
 * passes them with the activity and callback to PromotionService.showPromotions.
 */
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.PromotionService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;

public class PromotionsPage extends Page {

    public PromotionsPage(String type, String param) {
        // Target is null because show is overridden; calling setParam here also guarantees params
        // exists before show calls params.get.
        super(null);
        setParam("type", type);
        setParam("param", param);
    }

    @Override
    public void show(TaokeParams taokeParams, Activity activity, com.alibaba.sdk.android.webview.UiSettings uiSettings,
                     TradeProcessCallback callback) {
        PromotionService service = AlibabaSDK.getService(PromotionService.class);
        // The null checks only guard the cast: a null value yields null either way, and a
        // non-String value would throw ClassCastException.
        String type = (params.get("type") == null) ? null : (String) params.get
                ("type");
        String param = (params.get("param") == null) ? null : (String) params.get
                ("param");
        TradeGlobals.tlogService.logi("BaichuanTLOG",
                "PromotionsPage.show(): type:" + type + " param:" + param + " taoke.pid:" + ((taokeParams == null) ? "null" : taokeParams.pid) +
                        " activity:" + activity.toString());
        // taokeParams and uiSettings are only logged; null type or param goes straight to the
        // service.
        service.showPromotions(activity, type, param, callback);
    }

}
