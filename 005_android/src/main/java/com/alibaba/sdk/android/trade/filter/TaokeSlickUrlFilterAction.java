/*
 * Rewrites the page URI through a taoke token request when taoke parameters and a numeric item id
 * are both present. It reads the parameters from the filter context, resolves the item id, asks
 * TaokeTraceClient for a replacement URL and stores it with setUri. It returns true only when that
 * replacement happened; otherwise it returns false and leaves the URI as it was.
 */
package com.alibaba.sdk.android.trade.filter;

import android.text.TextUtils;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.ui.bus.filter.FilterAction;
import com.alibaba.sdk.android.ui.bus.filter.FilterContext;
import com.alibaba.sdk.android.ui.bus.filter.FilterInfo;

/**
 * 给页面的URL添加淘客的内容
 */
public class TaokeSlickUrlFilterAction implements FilterAction {
    private FilterInfo.ActionInfo actionInfo;

    public TaokeSlickUrlFilterAction(FilterInfo.ActionInfo actionInfo) {
        this.actionInfo = actionInfo;
    }

    @Override
    public boolean execute(FilterContext filterContext) {
        TaokeParams taokeParams = (TaokeParams) filterContext.getExtraParameter("trade_taokeParam");
        if (taokeParams == null) {
            return false;
        }

        // 解析出商品id
        Long itemId = null;
        // The context parameter wins, and the "id" query parameter is used only when it is empty.
        // E.g. an empty trade_itemId with ?id=123 gives 123. A missing or non-numeric value makes
        // parseLong throw, which is logged and leaves itemId null.
        try {
            String itemIdString = filterContext.getContextParameter("trade_itemId");
            if (TextUtils.isEmpty(itemIdString)) {
                itemIdString = filterContext.getQueryParameter("id");
            }
            itemId = Long.parseLong(itemIdString);
        } catch (Exception e) {
            AliSDKLogger.e("ui", "fail to parse the itemId", e);
        }

        if (itemId == null) {
            return false;
        }

        // 获取第三方token
        Result<String> result = TaokeTraceClient.INSTANCE.getThirdPartyToken(itemId, filterContext.getUri(), taokeParams.pid, taokeParams.unionId);
        if (result.isSuccess() && !TextUtils.isEmpty(result.data)) {
            String newUrl = result.data;
            filterContext.setUri(newUrl);
            return true;
        } else {
            return false;
        }
    }
}
