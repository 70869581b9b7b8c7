/*
 * Opens promotion and e-ticket pages through TradeApi.openPage, each inside a task started by
 * CommonUtils.startInitWaitTask. showPromotions builds its URL from
 * TradeConfig.currentPromotionUrl and checks its input before any task starts. showETicketDetail
 * formats the order id into TradeConfig.currentEticketDetailUrl.
 */
package com.alibaba.sdk.android.trade.promotion;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.PromotionService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeApi;
import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.util.CommonUtils;

public final class PromotionServiceImpl implements PromotionService {
    @Override
    public final void showPromotions(final Activity activity, String type, String targetValue , FailureCallback callback) {
        final android.net.Uri.Builder builder = Uri.parse(TradeConfig.currentPromotionUrl).buildUpon();
        // Both type and targetValue must be non-empty, else ILLEGAL_PARAM. A type other than shop
        // or auction adds no parameter and still opens the base promotion URL.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(targetValue)) {
            if ("shop".equals(type)) {
                builder.appendQueryParameter("sn", targetValue);
            } else if ("auction".equals(type)) {
                Long itemId = null;
                // For auction, targetValue goes through securityGuardService.analyzeItemId, and a
                // null id fails with ILLEGAL_PARAM before any task starts.
                if ((itemId = TradeConfig.securityGuardService.analyzeItemId(targetValue)) == null) {
                    CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
                    return;
                }

                builder.appendQueryParameter("itid", itemId.toString());
            }

            // Null is passed as the page callback, so the FailureCallback is used only for the
            // parameter errors above.
            CommonUtils.startInitWaitTask(activity, null, new AbsRunnable() {
                public final void runWithoutException() {
                	TradeApi.getInstance();
                    TradeApi.openPage(activity, null, builder.toString());
                }
            }, "api_showPromotions");
        } else {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
        }
    }

    @Override
    public final void showETicketDetail(final Activity activity, final long orderId, final TradeProcessCallback callback) {
        CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
            public final void runWithoutException() {
            	TradeApi.getInstance();
                // orderId is inserted by String.format, so the URL template needs one placeholder
                // that accepts a long.
                TradeApi.openPage(activity, callback, String.format(TradeConfig.currentEticketDetailUrl, orderId));
            }
        }, "api_showETicketDetail");
    }
}
