package com.alibaba.sdk.android.trade.item;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ItemServiceImpl implements ItemService {

	@Override
	public final void showItemDetailByItemId(final Activity activity, final TradeProcessCallback tradeProcessCallback,
			final UiSettings uiSettings, final long itemId, final int itemType, final Map<String, String> exParams) {
		// activity is dereferenced here before any check, so a null activity throws before the
		// callback is consulted.
		TradeGlobals.tlogService.logi("BaichuanTLOG", "ItemServiceImpl.showItemDetailByItemId()" +
            			": exParams:" + ResponseParser.mapToString(exParams) +
            			" itemId:" + itemId +
            			" itemType:" + itemType +
            			" activity:" + activity.toString());
		// From here on only callbackOrDefault is used, so failures reach the default callback when
		// the caller passed none.
		final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;
		
		// itemId is a primitive long, so this method validates nothing before queuing the task.
		CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {

			@Override
			public final void runWithoutException() {
				String url = "alisdkui://showItemDetailByItemId";
				Map<String, Object> extraParams = new HashMap<String, Object>();
				extraParams.put("trade_tradeProcessCallback", callbackOrDefault);
				// exParams, item id and type all travel inside this one map, while the callback
				// goes as its own extra.
				extraParams.put("ui_contextParams", buildUiParams("showItemDetailByItemId", itemId, itemType, null, exParams));
				
				UIBusRequest request = new UIBusRequest();
				request.activity = activity;
				request.url = url;
				// A per-call "itemDetailViewType" in exParams selects the preferred handler,
				// unless the global TRADE_DETAIL_MODE overrides it.
				request.preferredHandlers = buildPreferredHandlers(exParams == null ? null : exParams.get("itemDetailViewType"));
				request.scenario = 3;
				request.extraParams = extraParams;
				
				UIBus.getDefault().execute(request);
			}
			
		}, "api_showItemDetail");
	}

	@Override
	public final void showTaokeItemDetailByItemId(final Activity activity,
			final TradeProcessCallback tradeProcessCallback, final UiSettings uiSettings,
			final long itemId, final int itemType, final Map<String, String> exParams,
			final TaokeParams taokeParams) {
		TradeGlobals.tlogService.logi("BaichuanTLOG", "ItemServiceImpl.showTaokeItemDetailByItemId()"
    			+ ": exParams:" + ResponseParser.mapToString(exParams)
    			+ " itemId:" + itemId
    			+ " itemType:" + itemType
    			+ " taoke.pid:" + (taokeParams == null ? "null" : taokeParams.pid)
    			+ " activity:" + activity.toString());
		
		final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;

        // Rejects a missing taokeParams or empty pid at once, before waiting on initialization.
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14,
                    "taokeParams,taokeParams.pid"));
            return;
        }
        
        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new Runnable() {

            @Override
            public final void run() {
                String url = "alisdkui://showTaokeItemDetailByItemId";
                Map<String, Object> extraParams = new HashMap<String, Object>();
                extraParams.put("trade_tradeProcessCallback", callbackOrDefault);
                extraParams.put("trade_taokeParam", taokeParams);
                // taokeParams is sent both as its own extra and flattened into the context params
                // by buildUiParams.
                extraParams.put("ui_contextParams", buildUiParams("showTaokeItemDetailByItemId", itemId, itemType, taokeParams, exParams));
                
                UIBusRequest request = new UIBusRequest();
                request.activity = activity;
                request.url = url;
                request.preferredHandlers = buildPreferredHandlers(exParams == null ? null : exParams.get("itemDetailViewType"));
                request.scenario = 3;
                request.extraParams = extraParams;
                
                UIBus.getDefault().execute(request);
            }
            
        }, "api_showTaokeItemDetail");
	}

    /**
     * step1 initService step2 convert open itemId step3 open taobaoItemDetailPage
     */
    @Override
	public final void showItemDetailByOpenItemId(final Activity activity, final TradeProcessCallback tradeProcessCallback, final UiSettings uiSettings,
			final String itemId, final int itemType, final Map<String, String> exParams) {
    	TradeGlobals.tlogService.logi("BaichuanTLOG", "ItemServiceImpl.showItemDetailByOpenItemId()" +
    			": exParams:" + ResponseParser.mapToString(exParams) +
    			" itemId:" + itemId +
    			" itemType:" + itemType +
    			" activity:" + activity.toString());
        final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;
        // An empty itemId fails fast with code 14 before any conversion is attempted.
        if (TextUtils.isEmpty(itemId)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "itemId"));
            return;
        }

		CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {

            @Override
            public final void runWithoutException() {
                // Conversion happens inside the task, after initialization, because it needs the
                // configured services. A null result ends the task without launching anything, and
                // this method reports no failure of its own.
                final Long resolvedItemId = OpenItemIdConverter.INSTANCE.toItemId(itemId, callbackOrDefault);
                if (resolvedItemId == null) {
                    return;
                }
                
                String url = "alisdkui://showItemDetailByOpenItemId";
                Map<String, Object> extraParams = new HashMap<String, Object>();
                extraParams.put("trade_tradeProcessCallback", callbackOrDefault);
                extraParams.put("ui_contextParams", buildUiParams("showItemDetailByOpenItemId", resolvedItemId, itemType, null, exParams));
                
                UIBusRequest request = new UIBusRequest();
                request.activity = activity;
                request.url = url;
                request.preferredHandlers = buildPreferredHandlers(exParams == null ? null : exParams.get("itemDetailViewType"));
                request.scenario = 3;
                request.extraParams = extraParams;
                UIBus.getDefault().execute(request);
            }
        }, "api_showItemDetail");
	}
    
    @Override
	public final void showTaokeItemDetailByOpenItemId(final Activity activity, final TradeProcessCallback tradeProcessCallback,
			final UiSettings uiSettings, final String itemId, final int itemType, final Map<String, String> exParams,
			final TaokeParams taokeParams) {
    	TradeGlobals.tlogService.logi("BaichuanTLOG", "ItemServiceImpl.showTaokeItemDetailByOpenItemId()" +
    			": exParams:" + ResponseParser.mapToString(exParams) +
    			" itemId:" + itemId +
    			" itemType:" + itemType +
    			" taoke.pid:" + (taokeParams == null ? "null" : taokeParams.pid) +
    			" activity:" + activity.toString());
        final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;
        // Only a null itemId is rejected here, so an empty string is passed on to the converter.
        if (itemId == null || taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
            CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "taokeParams,taokeParams.pid, itemId"));
            return;
        }

        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new Runnable() {

            @Override
            public final void run() {
                // As in showItemDetailByOpenItemId, a null conversion result stops the task
                // silently here.
                final Long resolvedItemId = OpenItemIdConverter.INSTANCE.toItemId(itemId, callbackOrDefault);
                if (resolvedItemId == null) {
                    return;
                }
                
                String url = "alisdkui://showTaokeItemDetailByOpenItemId";
                Map<String, Object> extraParams = new HashMap<String, Object>();
                extraParams.put("trade_tradeProcessCallback", callbackOrDefault);
                extraParams.put("trade_taokeParam", taokeParams);
                extraParams.put("ui_contextParams", buildUiParams("showTaokeItemDetailByOpenItemId", resolvedItemId, itemType, taokeParams, exParams));
                
                UIBusRequest request = new UIBusRequest();
                request.activity = activity;
                request.url = url;
                request.preferredHandlers = buildPreferredHandlers(exParams == null ? null : exParams.get("itemDetailViewType"));
                request.scenario = 3;
                request.extraParams = extraParams;
                UIBus.getDefault().execute(request);
            }
        }, "api_showTaokeItemDetail");
	}
    
    @Override
	public final void showPage(final Activity activity,
			final TradeProcessCallback tradeProcessCallback,
			final UiSettings uiSettings, final String url) {
        TradeGlobals.tlogService.logi("BaichuanTLOG", "ItemServiceImpl.showPage()" +
            ": url:" + url +
            " activity:" + activity.toString());
		final TradeProcessCallback callbackOrDefault = tradeProcessCallback == null ? TradeConfigs.defaultTradeProcessCallback : tradeProcessCallback;
        // A null or empty url reports code 14 and starts nothing.
        if (TextUtils.isEmpty(url)) {
        	CommonUtils.onFailure(callbackOrDefault, ResultCode.create(14, "url"));
            return;
        }
        
        CommonUtils.startInitWaitTask(activity, callbackOrDefault, new AbsRunnable() {

			@Override
			public final void runWithoutException() {
				// If the mapping holds "a" to "b", showPage("a") opens "b". Unmapped urls, or a
				// null mapping, open the url as given.
				String targetUrl = null;
				if (TradeGlobals.showPageTargetUrlMapping != null) {
					targetUrl = TradeGlobals.showPageTargetUrlMapping.get(url);
				}
				
				if (targetUrl == null) {
					targetUrl = url;
				}
				
				OrderHelper.INSTANCE.showPage(activity, callbackOrDefault, targetUrl);
			}
        	
        }, "api_showPage");
	}
	
	/**
	 * Maps three known detail modes to handler names. Any other value, including null and "auto",
	 * yields null.
	 */
	private static String resolveHandlerName(String detailMode) {
	    if ("baichuanH5".equals(detailMode)) {
	        return "baiChuanH5TaobaoItemDetailHandler";
	    }
	    if ("taobaoH5".equals(detailMode)) {
	        return "taobaoH5TaobaoItemDetailHandler";
	    }
	    if ("taobaoNative".equals(detailMode)) {
	        return "nativeTaobaoItemDetailHandler";
	    }
	    return null;
	}
	
	/**
	 * Order matters here. exParams are copied first, and isv_code is defaulted only if absent.
	 * Taoke fields then overwrite same-named entries even when their values are null, and pid is
	 * defaulted only if no pid key exists yet. The trade_* keys always win. Example: exParams
	 * {pid:"x"} with taokeParams.pid "y" yields pid "y", and itemId 42 is stored as the string
	 * "42".
	 */
	private static Map<String, Object> buildUiParams(String api, long itemId, int itemType, TaokeParams taokeParams, Map<String, String> exParams) {
	    Map<String, Object> uiParams = new HashMap<String, Object>();
	    
	    if (exParams != null) {
	        uiParams.putAll(exParams);
	    }
	    
	    if (!uiParams.containsKey("isv_code") && TradeConfigs.defaultISVCode != null) {
	        uiParams.put("isv_code", TradeConfigs.defaultISVCode);
	    }
	    
	    if (taokeParams != null) {
            uiParams.put("unionId", taokeParams.unionId);
            uiParams.put("pid", taokeParams.pid);
            uiParams.put("subPid", taokeParams.subPid);
        } 
	    
	    if (!uiParams.containsKey("pid") && TradeConfigs.defaultTaokePid != null) {
	        uiParams.put("pid", TradeConfigs.defaultTaokePid);
	    }
	    
	    uiParams.put("trade_api", api);
	    uiParams.put("trade_itemId", String.valueOf(itemId));
	    uiParams.put("trade_itemType", String.valueOf(itemType));
	    
	    return uiParams;
	}
	
	private static String[] buildPreferredHandlers(String viewType) {
	    
	    // A global mode other than "auto" replaces the per-call viewType, so callers cannot
	    // override it.
	    String detailMode = TradeGlobals.pluginConfigurations.getStringValue("TRADE_DETAIL_MODE", "auto");
        if (!"auto".equals(detailMode)) {
            viewType = detailMode;
        }
        
	    String requestedHandler = resolveHandlerName(viewType);
	    String defaultHandler = resolveHandlerName(TradeConfigs.defaultItemDetailWebViewType);
	    
	    // The result holds at most two names, the requested handler first and then the default.
	    // Both may be the same name. The result is null when neither resolves, and a single
	    // element when only one does.
	    List<String> handlers = new ArrayList<String>(2);
	    if (requestedHandler != null) {
	        handlers.add(requestedHandler);
	    }
	    if (defaultHandler != null) {
	        handlers.add(defaultHandler);
	    }
	    
	    if (handlers.size() == 0) {
	        return null;
	    }
	    return handlers.toArray(new String[0]);
	}
}
