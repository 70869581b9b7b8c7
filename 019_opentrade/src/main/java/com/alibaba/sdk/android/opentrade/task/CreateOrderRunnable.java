/*
 * Runs the create-order call: it packs the merchant order fields into an RPC request, sends it
 * through the shared rpcService, parses the reply as a Long order ID and reports back through the
 * callback. Success is handed to postUITask; any unsuccessful Result is reported as
 * SYSTEM_EXCEPTION, so the server's own error message is not passed on.
 */
package com.alibaba.sdk.android.opentrade.task;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.model.OpenAccountRpcRequest;
import com.alibaba.sdk.android.opentrade.parser.ResponseParser;
import com.alibaba.sdk.android.opentrade.callback.CreateOrderCallback;
import com.alibaba.sdk.android.opentrade.impl.TradeServices;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 创建订单Runnable
 */
final class CreateOrderRunnable implements Runnable {
    final Activity activity;
    final String isvOrderId;
    final Long itemId;
    final String itemTitle;
    final Long amount;
    final Map data;
    final CreateOrderCallback callback;

    /**
     * Values are only stored here; nothing is sent until run is called.
     */
    CreateOrderRunnable(Activity activity, String isvOrderId, Long itemId, String itemTitle, Long amount, Map data, CreateOrderCallback callback) {
        this.activity = activity;
        this.isvOrderId = isvOrderId;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.amount = amount;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {

        final OpenAccountRpcRequest request = new OpenAccountRpcRequest();
        request.target = "opentrade_createOrderV1";

        Map<String, Object> params = new HashMap<String,Object>();
        params.put("isvOrderId", isvOrderId);
        params.put("itemId", itemId);
        params.put("itemTitle", itemTitle);
        params.put("amount", amount);
        // The extra map is sent as one JSON string under "data", and only when it has entries; a
        // null or empty map leaves the key out of the request.
        if (data != null && data.size() > 0) {
            params.put("data", JSONUtils.toJsonObject(data).toString());
        }

        request.params = params;

        // 获取RPC请求服务进行调用
        final String rpcRawResponse = TradeServices.rpcService.invoke(request);

        final Result<Long> response = ResponseParser.parseLongResult(rpcRawResponse);
        if(response.isSuccess()) {
            TradeServices.executorService.postUITask(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response.data);
                }
            });
        } else {
            CommonUtils.onFailure(callback, ResultCode.SYSTEM_EXCEPTION);
        }
    }
}
