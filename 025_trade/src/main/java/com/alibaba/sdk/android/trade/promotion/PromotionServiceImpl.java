/*
 * Opens promotion and e-ticket pages in the trade web page flow. showPromotions builds the
 * promotion URL from a type and a parameter and rejects bad input before any task starts.
 * showETicketDetail formats the order id into the e-ticket URL. Both methods hand the page opening
 * to TradeOperations.showPage inside CommonUtils.startInitWaitTask.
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
import com.alibaba.sdk.android.trade.impl.SdkContext;
import com.alibaba.sdk.android.trade.impl.TradeOperations;
import com.alibaba.sdk.android.util.CommonUtils;

public final class PromotionServiceImpl implements PromotionService {

    /**
     * Only two types are accepted. "shop" adds the parameter as sn, and "auction" resolves it to
     * an item id added as itid. For example, an auction parameter that resolves to 123 adds
     * itid=123.
     */
    @Override
    public final void showPromotions(final Activity activity, String type, String param, final FailureCallback failureCallback) {
        SdkContext.logService.logi("BaichuanTLOG",
                "PromotionServiceImpl.showPromotions(): " +
                        "type:" + type +
                        " param:" + param +
                        " activity:" + activity.toString());
        final Uri.Builder builder = Uri.parse(SdkContext.promotionUrl).buildUpon();
        // An empty type or param fails with code 14 before the type is checked.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(param)) {
            CommonUtils.onFailure(failureCallback,
                    ResultCode.create(14, "type, param"));
            return;
        }
        if ("shop".equals(type)) {
            builder.appendQueryParameter("sn", param);
        } else if ("auction".equals(type)) {
            // A parameter that cannot be resolved fails with code 651.
            Long itemId = SdkContext.securityService.analyzeItemId(param);
            if (itemId == null) {
                CommonUtils.onFailure(failureCallback, ResultCode.create(651));
                return;
            }
            builder.appendQueryParameter("itid", itemId.toString());
        } else {
            CommonUtils.onFailure(failureCallback,
                    ResultCode.create(14, "type must be shop or auction"));
            return;
        }
        // A null callback is given both to the task and to showPage, so failureCallback is only
        // used for the input checks above.
        CommonUtils.startInitWaitTask(activity, null, new AbsRunnable() {
            public final void runWithoutException() {
                TradeOperations.INSTANCE.showPage(activity, null, builder.toString());
            }
        }, "api_showPromotions");
    }

    @Override
    public final void showETicketDetail(final Activity activity, final long orderId, final TradeProcessCallback tradeProcessCallback) {
        SdkContext.logService.logi("BaichuanTLOG",
                "PromotionServiceImpl.showETicketDetail(): " +
                        "orderId:" + orderId +
                        " activity:" + activity.toString());
        // The order id is boxed as a Long and formatted into SdkContext.eTicketDetailUrlFormat.
        // The callback goes to both the task and showPage.
        CommonUtils.startInitWaitTask(activity, tradeProcessCallback, new AbsRunnable() {
            public final void runWithoutException() {
                TradeOperations.INSTANCE.showPage(activity, tradeProcessCallback, String.format(SdkContext.eTicketDetailUrlFormat, Long.valueOf(orderId)));
            }
        }, "api_showETicketDetail");
    }

}
