/*
 * Converts server response bodies and pay status codes into SDK model objects, and formats maps
 * and order items as one-line strings for logging. JSON parse errors are rethrown as
 * RuntimeException rather than returned as failures.
 */
package com.alibaba.sdk.android.trade.parser;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这里对每个api进行回包的具体解析
 */
public class ResponseParser {

    private static final String tag = ResponseParser.class.getSimpleName();

    public static H5ConfirmPageUrlResp parseConfirmPageUrl(String data) {
        H5ConfirmPageUrlResp result = new H5ConfirmPageUrlResp();
        try {
            JSONObject body = new JSONObject(data);
            result.confirmPageURL = JSONUtils.optString(body, "confirmPageURL");
            result.errorCode = JSONUtils.optString(body, "errorCode");
            result.errorMsg = JSONUtils.optString(body, "errorMsg");
            // success defaults to false when the field is absent.
            result.success = body.optBoolean("success", false);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public static TradeResult parseTradeResult(String data) {

        TradeResult result = new TradeResult();
        try {
            JSONObject body = new JSONObject(data);

            // A missing array leaves its list null, which callers can tell apart from an empty
            // list. Non-numeric elements become 0 through optLong.
            JSONArray paySuccessOrdersArray = body.optJSONArray("paySuccessOrders");
            if (paySuccessOrdersArray != null) {
                result.paySuccessOrders = new ArrayList<Long>(paySuccessOrdersArray.length());
                for (int i = 0, len = paySuccessOrdersArray.length(); i < len; i++) {
                    long id = paySuccessOrdersArray.optLong(i);
                    result.paySuccessOrders.add(id);
                }
            }

            JSONArray payFailedOrdersArray = body.optJSONArray("payFailedOrders");
            if (payFailedOrdersArray != null) {
                result.payFailedOrders = new ArrayList<Long>(payFailedOrdersArray.length());
                for (int i = 0, len = payFailedOrdersArray.length(); i < len; i++) {
                    long id = payFailedOrdersArray.optLong(i);
                    result.payFailedOrders.add(id);
                }
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Maps a pay status string to an SDK message code: 8000 to 804, 6001 to 806, 6002 to 807, 4000
     * to 805, and anything else to 808. E.g. "6001" gives 806, while null or "abc" fails parseInt,
     * is logged and gives 808. The raw code string is always passed as the message argument.
     */
    public static Message toMessage(String code){
        int resultCode;
        try {
            switch (Integer.parseInt(code)) {
                case 8000:
                    resultCode = 804;
                    break;
                case 6001:
                    resultCode = 806;
                    break;
                case 6002:
                    resultCode = 807;
                    break;
                case 4000:
                    resultCode = 805;
                    break;
                default:
                    resultCode = 808;
                    break;
            }
        } catch (Exception e) {
            AliSDKLogger.e(tag, "fail to parse the response code " + code);
            resultCode = 808;
        }

        return Message.create(resultCode, new Object[]{code});
    }

    /**
     * Wraps toMessage's result in a ResultCode, so the same code mapping applies.
     */
    public static ResultCode toResultCode(String code){
        return ResultCode.create(toMessage(code));
    }

    /**
     * 将Map中内容转换为字符串
     */
    public static String mapToString(Map map) {

        // Returns "null" for a null or empty map. Otherwise each entry becomes key:value, joined
        // with "^" in the map's iteration order, so {a=1, b=null} gives "a:1^b:null".
        if (map == null || map.size() == 0) {
            return "null";
        }

        StringBuffer stringBuffer = new StringBuffer();

        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {

            Map.Entry entry = (Map.Entry) iterator.next();

            stringBuffer.append(entry.getKey().toString() + ":" + (null == entry.getValue() ? "null" : entry.getValue().toString()) + (iterator.hasNext() ? "^" : ""));

        }
        return stringBuffer.toString();
    }

    /**
     * 将OrderItem中的内容转换为字符串
     */
    public static String describeOrderItems(List<OrderItem> orderItems) {

        // Returns "null" for a null or empty list. Otherwise each item adds " itemId:1 skuId:2
        // quantity:3" with a leading space and no other separator between items.
        if (orderItems == null || orderItems.size() == 0) {
            return "null";
        }

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < orderItems.size(); ++i) {

            stringBuffer.append(" itemId:").append(orderItems.get(i).itemId)
                    .append(" skuId:").append(orderItems.get(i).skuId)
                    .append(" quantity:").append(orderItems.get(i).quantity);

        }
        return stringBuffer.toString();
    }

}
