/*
 * Describes a page by a target string and a parameter map, and opens it in a web flow. Subclasses
 * fill params through setParam and usually override show. The base show turns the target into a
 * URL inside a task given to CommonUtils.startInitWaitTask, then passes it to
 * OrderHelper.showPage.
 */
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个页面Page信息，包括页面的URL以及传递给页面的参数信息
 */
public class Page {

    /**
     * 页面URL
     */
    public String target;
    /**
     * 传递给页面的参数
     */
    public Map<String, Object> params;

    public Page(String target) {
        this.target = target;
    }

    public Page(String target, Map<String, Object> params) {
        this.target = target;
        this.params = params;
    }

    /**
     * 设置参数，用于携带页面数据
     *
     * @param key   key
     * @param value value
     */
    public Page setParam(String key, Object value) {
        // Created lazily, so params stays null until the first setParam unless it was passed to
        // the constructor; LinkedHashMap keeps insertion order, and a repeated key overwrites its
        // value.
        if (params == null) {
            params = new LinkedHashMap<String, Object>();
        }
        params.put(key, value);
        return this;
    }

    /**
     * 显示页面
     *
     * @param taokeParams 淘客参数
     * @param activity    上下文活动
     * @param uiSettings  UI配置
     * @param callback    交易结果回调
     */
    public void show(TaokeParams taokeParams, Activity activity, com.alibaba.sdk.android.webview.UiSettings uiSettings,
                     TradeProcessCallback callback) {
        // A null or empty target fails the callback with code 14 before anything is logged or
        // started.
        if (TextUtils.isEmpty(target)) {
            CommonUtils.onFailure(callback, ResultCode.create(14, "url"));
            return;
        }
        TradeGlobals.tlogService.logi("BaichuanTLOG",
                "Page.show(): url: " + target + " taoke.pid: " + ((taokeParams == null) ? "null" : taokeParams.pid)
                        + " activity:" + activity.toString());
        // Trimming writes back to the field, so the task below and any later show see the trimmed
        // value.
        target = target.trim();
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            @Override
            public void runWithoutException() {
                String url = URLUtil.isNetworkUrl(target) ? target
                        : (TradeGlobals.showPageTargetUrlMapping != null ? TradeGlobals.showPageTargetUrlMapping.get(target) : null);
                if (null == url) {
                    url = target;
                }
                OrderHelper.INSTANCE.showPage(activity, callback, url);
            }
        }, "api_show");
    }

}
