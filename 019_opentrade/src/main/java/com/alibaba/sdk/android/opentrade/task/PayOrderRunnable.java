/*
 * First step of payment: it asks the server, through the "opentrade_buildDirectPayString" target,
 * for a pay string built from the order, merchant order ID, external pay ID, amount and timeout. A
 * non-empty string goes to a PayResultRunnable posted with postTask, which carries out the
 * payment. A failed reply or an empty string ends with a SYSTEM_EXCEPTION failure.
 */
package com.alibaba.sdk.android.opentrade.task;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.model.OpenAccountRpcRequest;
import com.alibaba.sdk.android.opentrade.parser.ResponseParser;
import com.alibaba.sdk.android.opentrade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.opentrade.impl.TradeServices;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

final class PayOrderRunnable implements Runnable {
    final Long orderId;
    final String isvOrderId;
    final String outPayId;
    /**
     * A primitive long, unlike orderId, so amount is never null in the request.
     */
    final long amount;
    final String timeout;
    final TradeProcessCallback callback;
    final Activity activity;

    PayOrderRunnable(Long orderId, String isvOrderId, String outPayId, long amount, String timeout, TradeProcessCallback callback, Activity activity) {
        this.orderId = orderId;
        this.isvOrderId = isvOrderId;
        this.outPayId = outPayId;
        this.amount = amount;
        this.timeout = timeout;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        final OpenAccountRpcRequest request = new OpenAccountRpcRequest();
        request.target = "opentrade_buildDirectPayString";

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("orderId", orderId);
        params.put("isvOrderId", isvOrderId);
        params.put("outPayId", outPayId);
        params.put("amount", amount);
        // A null timeout is sent as "30m"; an empty string is passed through unchanged.
        if(timeout == null) {
            params.put("timeout", "30m");
        } else {
            params.put("timeout", timeout);
        }

        request.params = params;

        // 调用RPC服务进行数据请求
        final String rpcRawResponse = TradeServices.rpcService.invoke(request);

        final Result<String> result = ResponseParser.parseStringResult(rpcRawResponse);
        if(result.isSuccess()) {
            String payInfo = result.data;
            // A success reply with no "result" field parses to an empty string, which is treated
            // as failure here.
            if(TextUtils.isEmpty(payInfo)) {
                CommonUtils.onFailure(callback, ResultCode.SYSTEM_EXCEPTION);
                return;
            }

            AliSDKLogger.log("Pay Info : " + payInfo);

            // Passing this object lets the next step read activity and callback.
            Runnable payRunnable = new PayResultRunnable(PayOrderRunnable.this, payInfo);
            TradeServices.executorService.postTask(payRunnable);
        } else {
            CommonUtils.onFailure(callback, ResultCode.SYSTEM_EXCEPTION);
        }
    }
}
