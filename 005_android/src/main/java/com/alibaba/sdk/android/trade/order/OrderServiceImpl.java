/*
 * Each public entry point logs its arguments and uses TradeConfigs.defaultTradeProcessCallback
 * when no callback is given, then opens a trade page. showOrder and showTaokeOrder run a task
 * object with an extra-params map naming the API. The four SKU variants all go through
 * showOrderWithSkuInternal, which defers TaokeOrderLauncher.openTaokeOrder until startInitWaitTask
 * runs it. The Taoke SKU variants reject a missing taokeParams, pid or openItemId with result code
 * 14 before anything is deferred. Every entry point calls activity.toString() while logging, so
 * activity must be non-null.
 */
package com.alibaba.sdk.android.trade.order;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.OrderService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单服务实现
 */
public final class OrderServiceImpl implements OrderService {
	
	@Override
	public final void showOrder(Activity activity, TradeProcessCallback callback,
			List<OrderItem> orderItems) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showOrder(): orderItems:"+ResponseParser.describeOrderItems(orderItems)+" activity:"+activity.toString());
		// callback is not final in this method, so it can be reassigned in place. The SKU variants
		// use a separate finalCallback because their parameter is final.
		if(callback == null) callback = TradeConfigs.defaultTradeProcessCallback;
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("h5WebViewType", "baichuanH5");
		extraParams.put("trade_api", "showOrder");
		// HashMap implements Serializable, so the cast always holds. The map carries
		// h5WebViewType=baichuanH5 and trade_api=showOrder to the task.
		new ShowOrderTask(activity, callback, orderItems, (Serializable) extraParams).execute();
	}

	@Override
	public final void showOrderWithSKU(Activity activity,
			final TradeProcessCallback callback, final String title,
			final String openItemId, final Map<String, String> exParams){
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showOrderWithSKU(): exParams:"+ResponseParser.mapToString(exParams)+" title:"+title+" openItemId:"+openItemId+" activity:"+activity.toString());
		// 未传回调时使用默认回调
		TradeProcessCallback finalCallback =  callback;
		if(callback == null) finalCallback = TradeConfigs.defaultTradeProcessCallback;
	
		// Passes null taokeParams and isTV false, so openTaokeOrder requires only openItemId and
		// starts no taoke trace.
		showOrderWithSkuInternal("showOrderWithSKU",activity, finalCallback, title, openItemId, exParams,null, "api_showOrderWithSKU", false);
	}

	@Override
	public final void showTaokeOrder(Activity activity, TradeProcessCallback callback, OrderItem orderItem, TaokeParams taokeParams) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showTaokeOrder(): orderItem: itemId:"+orderItem.itemId+"skuId:"+orderItem.skuId+"quantity:"+orderItem.quantity+" taoke.pid:"+(taokeParams == null ? "null":taokeParams.pid)+" activity:"+activity.toString());
		if(callback == null) callback = TradeConfigs.defaultTradeProcessCallback;
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("h5WebViewType", "baichuanH5");
		extraParams.put("trade_api", "showTaokeOrder");
		// Unlike the SKU paths, this one builds its map outside any deferred task. It hands the
		// map to ShowTaokeOrderTask together with the trace tag "OrderService.showTaokeOrder".
		new ShowTaokeOrderTask(activity, callback, orderItem, taokeParams, "OrderService.showTaokeOrder", (Serializable) extraParams).execute();
	}

	@Override
	public final void showTvOrderWithSKU(Activity activity,
			final TradeProcessCallback callback, final String title,
			final String openItemId, final Map<String, String> exParams) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showTvOrderWithSKU(): exParams:"+ResponseParser.mapToString(exParams)+" title:"+title+" openItemId:"+openItemId+" activity:"+activity.toString());
		// callback is declared final, so the default goes into a copy.
		TradeProcessCallback finalCallback =  callback;
		if(callback == null) finalCallback = TradeConfigs.defaultTradeProcessCallback;
	
		// Same as showOrderWithSKU except that isTV is true, which makes openTaokeOrder use the
		// "tvsku" fragment.
		showOrderWithSkuInternal("showTvOrderWithSKU",activity, finalCallback, title, openItemId, exParams,null, "api_showTvOrderWithSKU", true);
	}

	@Override
	public final void showTaoKeOrderWithSKU(final Activity activity,
			final TradeProcessCallback callback, final String title, final String openItemId, final Map<String, String> exParams,
			final TaokeParams taokeParams) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showTaoKeOrderWithSKU(): exParams:"+ResponseParser.mapToString(exParams)+" title:"+title+" openItemId:"+openItemId+" taoke.pid:"+(taokeParams == null ? "null":taokeParams.pid)+" activity:"+activity.toString());
		TradeProcessCallback finalCallback =  callback;
		if(callback == null) finalCallback = TradeConfigs.defaultTradeProcessCallback;
		// Here taokeParams itself is required, which is stricter than openTaokeOrder. For example,
		// a null taokeParams fails at once with code 14, reported on the calling thread rather
		// than from the deferred task.
		if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)
				|| TextUtils.isEmpty(openItemId)) {
			CommonUtils.onFailure(finalCallback, ResultCode.create(14, "openItemId, taokeParams, taokeParams.pid"));
			return;
		}
		// Taoke params go through, so openTaokeOrder starts the asynchronous taoke trace once the
		// URL is built.
		showOrderWithSkuInternal("showTaoKeOrderWithSKU",activity, finalCallback, title, openItemId, exParams, taokeParams, "api_showTaokeOrderWithSKU", false);
	}

	@Override
	public final void showTaoKeTvOrderWithSKU(final Activity activity,
			final TradeProcessCallback callback, final String title, final String openItemId, final Map<String, String> exParams,
			final TaokeParams taokeParams) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showTaoKeTvOrderWithSKU(): exParams:"+ResponseParser.mapToString(exParams)+" title:"+title+" openItemId:"+openItemId+" taoke.pid:"+(taokeParams == null ? "null":taokeParams.pid)+" activity:"+activity.toString());
		TradeProcessCallback finalCallback =  callback;
		if(callback == null) finalCallback = TradeConfigs.defaultTradeProcessCallback;
		// Same validation as showTaoKeOrderWithSKU; only the order of names in the message
		// differs.
		if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)
				|| TextUtils.isEmpty(openItemId)) {
			CommonUtils.onFailure(finalCallback, ResultCode.create(14, "taokeParams,taokeParams.pid,openItemId"));
			return;
		}
		// Combines the taoke path with isTV true, giving the "tvsku" fragment plus a taoke trace.
		showOrderWithSkuInternal("showTaoKeTvOrderWithSKU",activity, finalCallback, title, openItemId, exParams, taokeParams, "api_showTaokeTvOrderWithSKU", true);
	}
	
//===================================================================================================================
//	准备就绪，开始启动淘宝客页面
//===================================================================================================================
	private void showOrderWithSkuInternal(final String apiName, final Activity activity, final TradeProcessCallback callback, final String title, 
			final String openItemId, final Map<String, String> exParams, final TaokeParams taokeParams,
			String taskName, final boolean isTV){
		// Logs under the name showOrderWithSKU for every caller; apiName in the message tells the
		// variants apart.
		TradeGlobals.tlogService.logi("BaichuanTLOG", "OrderServiceImpl.showOrderWithSKU(): apiName:"+apiName+" exParams:"+ResponseParser.mapToString(exParams)+" title:"+title+" openItemId:"+openItemId+" taoke.pid:"+(taokeParams == null ? "null":taokeParams.pid)+" taskName:"+taskName+" isTV:"+isTV+" activity:"+activity.toString());
		
		// The work is deferred through startInitWaitTask, under taskName.
		// extraParams is built inside run, so every run gets its own map. trade_api and the trace
		// info both carry apiName, for example "OrderService.showTaoKeOrderWithSKU".
		CommonUtils.startInitWaitTask(activity, callback, new Runnable() {
					
					@Override
					public final void run() {
						HashMap<String, String> extraParams = new HashMap<String, String>();
						extraParams.put("h5WebViewType", "baichuanH5");
						extraParams.put("trade_api", apiName);
						// isTV and taokeParams pass through unchanged. openTaokeOrder repeats its
						// own argument check, so the non-taoke paths are validated only there.
						TaokeOrderLauncher.openTaokeOrder(activity, callback, openItemId, exParams, taokeParams, isTV, "OrderService."+apiName,extraParams);
					}
		}, taskName);
	}
}
