/*
 * Builds the SKU page URL for an item and opens it through OrderHelper.showPageWithParams.
 * openTaokeOrder checks its arguments and resolves openItemId through
 * securityService.analyzeItemId. It then adds the encoded exParams and fixed buy markers to
 * tbItemDetailUrl, and reports code 651 when no item id comes back. When taokeParams is given, it
 * also starts an asynchronous taoke trace before opening the page.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TaokeTraceClient;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;

import java.io.Serializable;
import java.util.Map;

/**
 * 订单启航器，负责启动商品（含淘宝客）SKU页面
 */
public final class TaokeOrderLauncher {

	public static final TaokeOrderLauncher INSTANCE = new TaokeOrderLauncher();

	/**
	 * The private constructor leaves INSTANCE as the only instance; openTaokeOrder is static and
	 * needs none.
	 */
	private TaokeOrderLauncher(){}
	
	public static void openTaokeOrder(final Activity activity,
			final TradeProcessCallback callback, final String openItemId,
			final Map<String, String> exParams, final TaokeParams taokeParams, boolean isTv, final String taokeTraceTag,
			Serializable extraParams) {
		// 淘客参数可为空，非空时必须带pid
		if (taokeParams != null && TextUtils.isEmpty(taokeParams.pid)
				|| TextUtils.isEmpty(openItemId)) {
			// && binds tighter than ||, so this fails when openItemId is empty, or when
			// taokeParams is present with an empty pid. A null taokeParams passes.
			CommonUtils.onFailure(callback, ResultCode.create(14, "taokeParams, taokeParams.pid, openItemId"));
			return;
		}
		String finalUrl = null;
		Long itemId = TradeGlobals.securityService
				.analyzeItemId(openItemId);
		if(itemId != null){
			String query = "";
			if (exParams != null) {
				query = HttpHelper.encodeRequest(exParams);
			}
			String pageName = "sku";
			if (isTv) {
				pageName = "tv" + pageName;
			}
			// tbItemDetailUrl is formatted with itemId, and the encoded exParams follow it. The
			// fragment selects the page: "sku", or "tvsku" when isTv is set.
			Uri pageUri = Uri.parse(String.format(TradeGlobals.tbItemDetailUrl, itemId) + (TextUtils.isEmpty(query) ? "" : "&" + query))
					.buildUpon()
					.appendQueryParameter("action_tae", "buy")
					.appendQueryParameter("from_tae", "true")
					.fragment(pageName).build();
			// Example: with exParams {a=1} and isTv true, the URL ends in
			// "&a=1&action_tae=buy&from_tae=true#tvsku".
			finalUrl = pageUri.toString();
		}
		if (finalUrl == null) {
			CommonUtils.onFailure(callback, ResultCode.create(651));
			return;
		}
		
		// 淘客记录
		// 商品信息无效则取消淘客上报，不影响继续交易
		itemId = TradeGlobals.securityService
				.analyzeItemId(openItemId);
		
		if (itemId != null && taokeParams != null) {
			TaokeTraceClient.INSTANCE.traceTaokeItemAsync(
					itemId, finalUrl, taokeParams, taokeTraceTag);
		}
		// The page opens whether or not the trace was started.
		OrderHelper.showPageWithParams(activity, callback, finalUrl, extraParams);
	}
	
}
