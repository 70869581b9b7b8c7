/*
 * Checks the arguments of a trade page request and hands it to the page's own show method. A
 * missing callback falls back to TradeConfigs.defaultTradeProcessCallback, and with neither the
 * call returns without any report. A null activity or page is reported to the callback as code 14
 * naming the missing argument, with activity checked first.
 */
package com.alibaba.sdk.android.trade.service;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.page.Page;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

/**
 * 为开发者提供交易相关的能力
 */
public final class TradeServiceImpl implements TradeService {

    @Override
    public final void show(final Page page, final TaokeParams taokeParams, final Activity activity,
                           final UiSettings uiSettings, TradeProcessCallback callback) {

        TradeGlobals.tlogService.logi("BaichuanTLOG", "TradeServiceImpl.show(): page: " + page +
                " taoke.pid: " + (taokeParams == null ? null : taokeParams.pid) + " activity:" + activity);

        if (callback == null) {
            callback = TradeConfigs.defaultTradeProcessCallback;
        }
        // The callback is resolved before anything else because every later failure is reported
        // through it.
        if (callback == null) {
            return;
        }

        // 验证参数
        if (activity == null) {
            CommonUtils.onFailure(callback, ResultCode.create(14, new Object[]{"Activity"}));
            return;
        }

        if (page == null) {
            CommonUtils.onFailure(callback, ResultCode.create(14, new Object[]{"Page"}));
            return;
        }

        // 执行
        page.show(taokeParams, activity, uiSettings, callback);
    }
}
