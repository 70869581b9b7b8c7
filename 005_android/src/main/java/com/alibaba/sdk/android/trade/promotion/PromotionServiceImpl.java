/*
 * Opens promotion and e-ticket pages. showPromotions checks type and param on the calling thread
 * and adds param to promotionUrl as sn or itid. It reports failures to failureCallback, and only
 * the page opening is deferred through startInitWaitTask. showETicketDetail formats the order id
 * into eticketUrl and defers the opening the same way with the caller's callback.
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
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.util.CommonUtils;

/**
 * 促销服务实现
 */
public final class PromotionServiceImpl implements PromotionService {

	@Override
	public final void showPromotions(final Activity activity, String type,
			String param, FailureCallback failureCallback) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "PromotionServiceImpl.showPromotions(): type:"+type+" param:"+param+" activity:"+activity.toString());
		final Uri.Builder builder = Uri.parse(TradeGlobals.promotionUrl).buildUpon();
		if (TextUtils.isEmpty(type) || TextUtils.isEmpty(param)) {
			CommonUtils.onFailure(failureCallback, ResultCode.create(14, "type, param"));
			return;
		}
		// Example: type "shop" with param "x" appends sn=x. Type "auction" appends itid with the
		// id resolved by analyzeItemId, or fails with 651 when that resolves to null.
		if ("shop".equals(type)) {
			//店铺活动，参数为shop名
			builder.appendQueryParameter("sn", param);
		} else if ("auction".equals(type)) {
			//商品活动，参数为商品id
			// 检查商品ID
			Long itemId = TradeGlobals.securityService.analyzeItemId(param);
			if (itemId == null) {
				CommonUtils.onFailure(failureCallback, ResultCode.create(651));
				return;
			}
			builder.appendQueryParameter("itid", itemId.toString());
		} else {
			CommonUtils.onFailure(failureCallback, ResultCode.create(14, "type must be shop or auction"));
			return;
		}
		// No trade callback is passed, so after validation failureCallback hears nothing about the
		// page itself.
		CommonUtils.startInitWaitTask(activity, null, new AbsRunnable() {
					
					@Override
					public final void runWithoutException() {
						OrderHelper.showPageDefault(activity, null, builder.toString());
					}
		}, "api_showPromotions");
	}

	@Override
	public final void showETicketDetail(final Activity activity,
			final long orderId, final TradeProcessCallback callback) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "PromotionServiceImpl.showETicketDetail(): orderId:"+orderId+" activity:"+activity.toString());
		CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
			
			@Override
			public final void runWithoutException() {
				// orderId goes straight into the format with no check.
				OrderHelper.showPageDefault(activity, callback, String.format(TradeGlobals.eticketUrl, orderId))	;
			}
		}, "api_showETicketDetail");
	}

}
