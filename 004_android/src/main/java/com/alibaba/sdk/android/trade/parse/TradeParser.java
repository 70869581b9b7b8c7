/*
 * Turns server JSON into trade model objects and adds channel tags to order URLs. The two parse
 * methods read a response string into an H5ConfirmPageUrlResp or a TradeResult, and rethrow
 * malformed JSON as an unchecked RuntimeException. appendChannelParams rewrites http URLs that
 * start with one of the configured TradeConfig prefixes so they carry u_channel and umpChannel set
 * to TradeConfig.sdkVersion. The tags go either in as plain query parameters or inside a JSON
 * exParams parameter, and every other URL comes back unchanged.
 */
package com.alibaba.sdk.android.trade.parse;

import android.net.Uri;

import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.util.JSONUtils;
import com.alibaba.sdk.android.util.TaeSdkLog;
import com.alibaba.sdk.android.util.URLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeParser {
    private static final String TAG = TradeParser.class.getSimpleName();

    public static H5ConfirmPageUrlResp parseConfirmPageUrlResp(String resp) {
        H5ConfirmPageUrlResp h5ConfirmPageUrlResp = new H5ConfirmPageUrlResp();
        try {
        	JSONObject object = new JSONObject(resp);
        	h5ConfirmPageUrlResp.confirmPageURL = JSONUtils.optString(object, "confirmPageURL");
        	h5ConfirmPageUrlResp.errorCode = JSONUtils.optString(object, "errorCode");
        	h5ConfirmPageUrlResp.errorMsg = JSONUtils.optString(object, "errorMsg");
        	// A missing success field reads as false, so such a response is treated as a failure
        	// by the order tasks.
        	h5ConfirmPageUrlResp.success = object.optBoolean("success", false);
            return h5ConfirmPageUrlResp;
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped; callers see a RuntimeException for text
            // that is not a JSON object.
            throw new RuntimeException(e);
        }
    }

    public static TradeResult parseTradeResult(String resp) {
        TradeResult tradeResult = new TradeResult();
        try {
        	JSONArray successArray;
        	JSONObject object = new JSONObject(resp);
            JSONArray failedArray;
            int length;
            int i;
            // A missing array leaves the field null, while an empty array yields an empty list, a
            // difference QueryOrderResultTask checks. optLong gives 0 for an entry that is not a
            // number.
            if ((successArray = object.optJSONArray("paySuccessOrders")) != null) {
            	List<Long> orderList = new ArrayList<Long>(successArray.length());
            	tradeResult.paySuccessOrders = orderList;
                length = successArray.length();
                for (i = 0; i < length; i++) {
                	orderList.add(Long.valueOf(successArray.optLong(i)));
                }
            }

            if ((failedArray = object.optJSONArray("payFailedOrders")) != null) {
            	List<Long> failedList = new ArrayList<Long>(failedArray.length());
            	tradeResult.payFailedOrders = failedList;

                length = failedArray.length();
                for (i = 0; i < length; i++) {
                	failedList.add(Long.valueOf(failedArray.optLong(i)));
                }
            }
            return tradeResult;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static String appendChannelParams(String orderUrl) {
        if(orderUrl == null) {
            return null;
        }

        Uri orderUri = null;
        orderUri = Uri.parse(orderUrl);
        
        String host = orderUri.getHost();
        String scheme = orderUri.getScheme();
        
        // Only URLs with a host and the exact scheme http are rewritten; https, relative or
        // host-less URLs come back as given.
        if(host != null && "http".equals(scheme)) {
        	Uri.Builder builder = orderUri.buildUpon();
            boolean urlChanged = false;
            JSONObject exParams;
            // URLs under TradeConfig.currentSnapUrl get the tags as plain query parameters, each
            // added only if absent. For example, a URL already holding umpChannel gains just
            // u_channel=sdkVersion, and one holding both is returned untouched.
            if(orderUrl.startsWith(TradeConfig.currentSnapUrl)) {
                if(orderUri.getQueryParameter("umpChannel") == null) {
                    builder.appendQueryParameter("umpChannel", TradeConfig.sdkVersion);
                    urlChanged = true;
                }

                if(orderUri.getQueryParameter("u_channel") == null) {
                    builder.appendQueryParameter("u_channel", TradeConfig.sdkVersion);
                    urlChanged = true;
                }

                if(urlChanged) {
                    return builder.toString();
                }
            } else if(orderUrl.startsWith(TradeConfig.currentOrderUrl) || orderUrl.startsWith(TradeConfig.currentBuyUrl)) {
            	// For order and buy URLs the tags go inside exParams, a JSON object carried in the
            	// query; an absent exParams starts from an empty object.
            	String exParamString = orderUri.getQueryParameter("exParams");
                try {
                    if(exParamString == null) {
                    	exParams = new JSONObject();
                    } else {
                    	exParams = new JSONObject(exParamString);
                    }

                    if(!exParams.has("u_channel")) {
                    	exParams.put("u_channel", TradeConfig.sdkVersion);
                        urlChanged = true;
                    }

                    if(!exParams.has("umpChannel")) {
                    	exParams.put("umpChannel", TradeConfig.sdkVersion);
                        urlChanged = true;
                    }

                    // When exParams already holds both keys, nothing is rebuilt and the URL is
                    // returned as given.
                    if(!urlChanged) {
                        return orderUrl;
                    }

                    // An existing exParams value is replaced in place with utf-8 encoding, so
                    // {"a":1} gains u_channel and umpChannel beside a; a new exParams is appended
                    // by the builder.
                    if(exParamString != null) {
                        orderUrl = URLUtils.changeQueryValue(orderUrl, "exParams", exParams.toString(), "utf-8");
                        return orderUrl;
                    } else {
                        builder.appendQueryParameter("exParams", exParams.toString());
                        return builder.toString();
                    }
                } catch (JSONException e) {
                    // An exParams value that is not valid JSON is logged, and the URL is returned
                    // unchanged instead of failing.
                    TaeSdkLog.e(TAG, "Fail to parse order url " + orderUrl + ", the error is " + e.getMessage());
                    return orderUrl;
                }
            }
            return orderUrl;
        } else {
            return orderUrl;
        }
     }
}
