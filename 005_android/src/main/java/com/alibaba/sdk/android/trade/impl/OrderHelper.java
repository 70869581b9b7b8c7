/*
 * Validates order items, asks for an order confirmation page and payment results over RPC, and
 * opens trade pages in TradeWebViewActivity. The usual path runs convertOrderItems, which calls
 * convertOrderItem per item, and then getOrderUrl with the converted list. Any validation failure
 * is reported once through the TradeProcessCallback and shows up to the caller only as a null
 * return. The page-opening methods put the callback in the static
 * CallbackContext.tradeProcessCallback slot before starting the activity for result. Every member
 * is static and reads TradeGlobals.rpcService, securityService and appKey, which must be assigned
 * before use.
 */
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHelper {

    private static final String TAG = OrderHelper.class.getSimpleName();
    
    private OrderHelper() {

    }
    
    public static final OrderHelper INSTANCE = new OrderHelper();

    /**
     * Each item becomes a JSONObject with itemId, quantity and skuId. The list goes under
     * "orderItemDTOs" beside the app key, and the whole map is nested under one "request"
     * parameter. A JSONException is logged and rethrown as an unchecked RuntimeException, so this
     * method never returns null for a JSON error. The RPC call runs on the calling thread.
     */
    public static H5ConfirmPageUrlResp getOrderUrl(List<InternalOrderItem> orderItems) {
        if (AliSDKLogger.isDebugEnabled()) {
            AliSDKLogger.d(TAG, "request: " + orderItems);
        }

        RpcRequest request = new RpcRequest();
        request.target = "GetOrderURL";

        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("appKey", TradeGlobals.appKey);

        List<Object> orderItemObjs = new ArrayList<Object>(orderItems.size());
        try {
            for (InternalOrderItem orderItem : orderItems) {
                JSONObject obj = new JSONObject();
                obj.put("itemId", orderItem.itemId);
                obj.put("quantity", orderItem.quantity);
                obj.put("skuId", orderItem.skuId);

                orderItemObjs.add(obj);
            }
        } catch (JSONException e) {
            AliSDKLogger.printStackTraceAndMore(e);
            throw new RuntimeException(e.getMessage());
        }
        requestMap.put("orderItemDTOs", orderItemObjs);
        // HashMap accepts null values, so "skipURL" is a key with a null value rather than an
        // absent key.
        requestMap.put("skipURL", null);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("request", requestMap);
        request.params = params;

        H5ConfirmPageUrlResp result = ResponseParser.parseConfirmPageUrl(TradeGlobals.rpcService.invoke(request));

        if (AliSDKLogger.isDebugEnabled()) {
            AliSDKLogger.d(TAG, "getOrderUrl result: " + result);
        }

        return result;
    }

    /**
     * A null or empty id list returns null without any RPC. Otherwise the ids go straight under
     * "orderIdList" with no "request" wrapper, unlike getOrderUrl.
     */
    public static TradeResult queryPayResult(List<Long> orderIds) {
        if (orderIds == null || orderIds.size() == 0) {
            return null;
        }

        RpcRequest request = new RpcRequest();
        request.target = "QueryPayResult";

        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("orderIdList", orderIds);
        request.params = requestMap;
        return ResponseParser.parseTradeResult(TradeGlobals.rpcService.invoke(request));

    }

    /**
     * open new page.
     * 
     * @param activity
     *            activity.
     * @param tradeCallback
     *            callback.
     * @param url
     *            target url.
     */
    public static void showPage(Activity activity, TradeProcessCallback tradeCallback, String url) {
        // The callback slot is a single static field, so a second call before the first page
        // returns replaces the earlier callback. Only this method adds the "caller" extra;
        // showPageWithParams does not.
        CallbackContext.tradeProcessCallback = tradeCallback;
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("caller", "showPage");
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }
    
    /**
     * Passes null context params, so the intent carries no "ui_contextParams" extra.
     */
    public static void showPageDefault(Activity activity, TradeProcessCallback tradeCallback,
            String uri) {
        showPageWithParams(activity, tradeCallback, uri, null);
    }

    public static void showPageWithParams(Activity activity, TradeProcessCallback tradeCallback,
            String uri, Serializable contextParams) {
        CallbackContext.tradeProcessCallback = tradeCallback;
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", uri);
        // The extra is added only when params are given, so the receiving activity must cope with
        // it being absent.
        if (contextParams != null) {
            intent.putExtra("ui_contextParams", contextParams);
        }
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }

    /**
     * Items are converted in list order, and the first invalid item stops the loop. Example: for
     * three items whose second has quantity 0, the first converts, the second reports 801, and
     * null is returned without looking at the third. A null or empty list reports code 14 naming
     * "orderItems". Callers must treat null as a failure that has already been reported.
     */
    public static List<InternalOrderItem> convertOrderItems(List<OrderItem> orderItems,
            TradeProcessCallback tradeProcessCallback) {
        if (orderItems != null && !orderItems.isEmpty()) {
            List<InternalOrderItem> iOrderItems = new ArrayList<InternalOrderItem>();
            for (OrderItem orderItem : orderItems) {
                InternalOrderItem iOrderItem = convertOrderItem(orderItem, tradeProcessCallback);
                // Returning here, and not skipping the item, means the callback is never invoked
                // twice for one list.
                if (iOrderItem == null) {
                    // 在convertOrderItem(orderItem, tradeProcessCallback)里已经回调过callback
                    return null;
                } else {
                    iOrderItems.add(iOrderItem);
                }
            }
            return iOrderItems;
        } else {
            CommonUtils.onFailure(tradeProcessCallback,
                    ResultCode.create(14, "orderItems"));
        }
        return null;
    }

    /**
     * Checks run in a fixed order, and each failure reports one code and returns null. The order
     * is: item, itemId and quantity present (14); item id resolved (651); skuId parsed (801);
     * quantity positive (801).
     */
    public static InternalOrderItem convertOrderItem(OrderItem orderItem,
            TradeProcessCallback tradeProcessCallback) {
        if (orderItem == null || TextUtils.isEmpty(orderItem.itemId) || orderItem.quantity == null) {
            CommonUtils.onFailure(tradeProcessCallback,
                    ResultCode.create(14, "orderItem, orderItem.itemId, orderItem.quantity"));
            return null;
        } else {
            InternalOrderItem iOrderItem = new InternalOrderItem();
            // The string id is resolved to a numeric id by the security service, and a null result
            // means it could not be resolved.
            Long itemId = TradeGlobals.securityService.analyzeItemId(orderItem.itemId);
            if (itemId == null) {
                CommonUtils.onFailure(tradeProcessCallback,
                        ResultCode.create(651));
                return null;
            } else {
                iOrderItem.itemId = itemId;
            }

            // skuId
            try {
                // A missing skuId becomes 0. A value such as "123" parses to 123, while "12a"
                // throws NumberFormatException and reports 801.
                if (orderItem.skuId == null) {
                    iOrderItem.skuId = 0L;
                } else {
                    iOrderItem.skuId = Long.parseLong(orderItem.skuId);
                }
            } catch (NumberFormatException e) {
                CommonUtils.onFailure(tradeProcessCallback,
                        ResultCode.create(801));
                return null;
            }

            // 商品数量
            if (orderItem.quantity <= 0) {
                CommonUtils.onFailure(tradeProcessCallback,
                        ResultCode.create(801));
                return null;
            } else {
                iOrderItem.quantity = orderItem.quantity;
            }

            if (AliSDKLogger.isDebugEnabled()) {
                AliSDKLogger.d(TAG, "order item: " + iOrderItem);
            }

            return iOrderItem;
        }
    }

}
