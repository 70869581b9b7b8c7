/*
 * Turns caller order items into the form the trade RPC expects, calls the remote services that
 * return an H5 order-confirmation URL or payment results, and launches TradeWebViewActivity for a
 * URL. Conversion comes first: convertOrderItems checks each OrderItem and decodes its id, reports
 * any problem once to the TradeProcessCallback and returns null, and its resulting list is what
 * fetchOrderUrl takes. Both RPC methods use the shared TradeConfig.rpcService and hand the raw
 * response string to TradeParser. The page-opening methods store the callback in the static
 * CallbackContext.tradeProcessCallback before starting the activity, so only the latest launch's
 * callback is kept.
 */
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.parse.TradeParser;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.TaeSdkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 淘宝交易api实现类 包含交易相关的api和进行rpc调用的数据类型转换
 */
public class TradeApi {

    /**
     * The simple class name, "TradeApi", is used as the tag for every debug log in this class.
     */
    private static final String LOG_TAG = TradeApi.class.getSimpleName();

    /**
     * Holder idiom: INSTANCE is built when this nested class is first initialized, which happens
     * on the first getInstance call; every method here is static, so the instance carries no
     * state.
     */
    private static final class InstanceHolder {
        private static final TradeApi INSTANCE = new TradeApi();
    }

    public static TradeApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TradeApi() {
    }

    /**
     * 通过RPC调用打包接口打包下单 请求成功后返回无线h5确认订单url
     */
    public static H5ConfirmPageUrlResp fetchOrderUrl(List<InternalOrderItem> orderItems) {
        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(LOG_TAG, "request: " + orderItems);
        }
        RpcRequest request = new RpcRequest();
        request.target = "GetOrderURL";
        request.version = ConfigManager.HSF_SERVICE_VERSION;

        // The arguments take the shape {request: {appKey, orderItemDTOs, skipURL}}. A null
        // orderItems throws NullPointerException at the size call below; an empty list sends an
        // empty orderItemDTOs list.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("appKey", TradeConfig.appKey);

        // 处理订单项
        List<Object> orderItemDtos = new ArrayList<Object>(orderItems.size());
        for (InternalOrderItem orderItem : orderItems) {
            try {
                // Example: itemId 123, quantity 2 and skuId 0 become
                // {"itemId":123,"quantity":2,"skuId":0}.
                JSONObject itemjson = new JSONObject();
                itemjson.put("itemId", orderItem.itemId);
                itemjson.put("quantity", orderItem.quantity);
                itemjson.put("skuId", orderItem.skuId);
                orderItemDtos.add(itemjson);
            } catch (JSONException e) {
                TaeSdkLog.printStackTraceAndMore(e);
                // The first JSON failure aborts the whole request as an unchecked exception that
                // carries only the message; the stack trace is logged just before.
                throw new RuntimeException(e.getMessage());
            }
        }
        paramMap.put("orderItemDTOs", orderItemDtos);
        // HashMap accepts null values, so the map holds a skipURL key whose value is null.
        paramMap.put("skipURL", null);
        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("request", paramMap);
        request.params = argsMap;

        // Runs synchronously on the caller's thread; TradeConfig.rpcService must be assigned
        // before this call, or it throws NullPointerException.
        String response = TradeConfig.rpcService.invoke(request);
        H5ConfirmPageUrlResp result = TradeParser.parseConfirmPageUrlResp(response);
        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(LOG_TAG, "getOrderUrl result: " + result);
        }
        return result;
    }

    /**
     * 通过RPC查询订单的支付结果
     */
    public static TradeResult queryPayResult(List<Long> tradeIds) {
        RpcRequest request = new RpcRequest();
        request.target = "QueryPayResult";
        request.version = ConfigManager.HSF_SERVICE_VERSION;
        Map<String, Object> argsMap = new HashMap<String, Object>();
        // Unlike fetchOrderUrl, the id list sits directly under orderIdList with no request
        // wrapper and no appKey.
        argsMap.put("orderIdList", tradeIds);
        request.params = argsMap;

        String response = TradeConfig.rpcService.invoke(request);
        TradeResult result = TradeParser.parseTradeResult(response);
        return result;
    }

    /**
     * 根据url打开一个网页容器
     */
    public static void openPage(Activity activity, TradeProcessCallback tradeProcessCallback,
            String url) {
        openTradeWebView(activity, tradeProcessCallback, url);
    }

    public static void startWebViewPage(Activity activity,
            TradeProcessCallback tradeProcessCallback, String url) {
        // The callback is kept in a static field, not in the Intent, so a second launch before the
        // first finishes replaces it.
        CallbackContext.tradeProcessCallback = tradeProcessCallback;
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", url);
        // This extra marks launches that come from showPage; openTradeWebView sends no caller
        // extra.
        intent.putExtra("caller", "showPage");
        // The activity's result is delivered back to the given activity under
        // RequestCode.OPEN_H5_TRADE.
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }

    public static void openTradeWebView(Activity activity, TradeProcessCallback callback, String url) {
        CallbackContext.tradeProcessCallback = callback;
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }

    /**
     * 将OrderItem列表转换为内部rpc调用使用的InternalOrderItem列表
     */
    public static List<InternalOrderItem> convertOrderItems(List<OrderItem> orderItems,
            TradeProcessCallback tradeProcessCallback) {
        // Null or empty input reports ILLEGAL_PARAM and returns null, the same signal a bad item
        // gives.
        if (orderItems == null || orderItems.isEmpty()) {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
            return null;
        }

        List<InternalOrderItem> list = new ArrayList<InternalOrderItem>();
        for (OrderItem orderItem : orderItems) {
            // convertOrderItem has already reported the failure, so returning null here keeps it
            // to one report. Example: with three items where the second lacks a quantity, the
            // first is converted, the second reports ILLEGAL_PARAM, and the third is never
            // checked.
            InternalOrderItem internalOrderItem = convertOrderItem(orderItem, tradeProcessCallback);
            if (internalOrderItem != null) {
                list.add(internalOrderItem);
            } else {
                // 都是同一个错误码，这里直接跳出即可，无需后续处理
                return null;
            }
        }

        return list;
    }

    public static InternalOrderItem convertOrderItem(OrderItem orderItem,
            TradeProcessCallback tradeProcessCallback) {
        // Checks run in order and the first failing one reports ILLEGAL_PARAM and returns null;
        // skuId is optional, while itemId and quantity are required.
        if (orderItem == null || orderItem.itemId == null || orderItem.quantity == null) {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
            return null;
        }

        InternalOrderItem internalOrderItem = new InternalOrderItem();
        // 解析商品ID
        Long itemId = TradeConfig.securityGuardService.analyzeItemId(orderItem.itemId);
        if (itemId != null) {
            internalOrderItem.itemId = itemId;
        } else {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
            return null;
        }

        // 转换skuid为long型
        try {
            if (orderItem.skuId == null) {
                // A missing sku becomes 0, while a value such as "abc" makes parseLong throw and
                // fails the item.
                internalOrderItem.skuId = 0L;
            } else {
                internalOrderItem.skuId = Long.parseLong(orderItem.skuId);
            }
        } catch (NumberFormatException e) {
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
            return null;
        }

        // 保证商品购买数量为正整数
        if (orderItem.quantity <= 0) {
            // A quantity of 0 or -1 fails here; 1 or more passes.
            CommonUtils.onFailure(tradeProcessCallback, ResultCode.ILLEGAL_PARAM);
            return null;
        }
        internalOrderItem.quantity = orderItem.quantity;

        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(LOG_TAG, "order item: " + internalOrderItem);
        }
        return internalOrderItem;
    }
}
