/*
 * Second step of payment: it hands the server-built pay string to the Alipay PayTask, reads the
 * status and order number out of the returned text with substringBetween, and reports through the
 * owner's callback. Status "9000" leads to onPaySuccess through postUITask, "6001" to USER_CANCEL,
 * and any other status to SYSTEM_EXCEPTION.
 */
package com.alibaba.sdk.android.opentrade.task;

import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.opentrade.callback.TradeResult;
import com.alibaba.sdk.android.opentrade.impl.TradeServices;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.Collections;

final class PayResultRunnable implements Runnable {
    final PayOrderRunnable owner;
    final String payInfo;

    PayResultRunnable(PayOrderRunnable owner, String payInfo) {
        this.owner = owner;
        this.payInfo = payInfo;
    }

    @Override
    public void run() {
        PayTask task = new PayTask(owner.activity);
        String rawResponse = task.pay(payInfo);

        AliSDKLogger.log("Pay result : " + rawResponse);

        String resultStatus = PayOrderTask.substringBetween(rawResponse, "resultStatus={", "};memo=");
        if (TextUtils.equals("9000", resultStatus)) {
            final TradeResult result = new TradeResult();
            // The success case carries at most one order, the out_trade_no inside result={...};
            // for out_trade_no="123" the slice is "123", which parses to 123.
            String resultString = PayOrderTask.substringBetween(rawResponse, "result={", "}");
            String outTradeNo = PayOrderTask.substringBetween(resultString, "out_trade_no=\"", "\"");
            // The failed list is empty and immutable, while the success list stays mutable so the
            // parsed order can be added.
            result.payFailedOrders = Collections.emptyList();
            result.paySuccessOrders = new ArrayList<Long>();
            if(outTradeNo != null) {
                try {
                    Long order = Long.parseLong(outTradeNo);
                    result.paySuccessOrders.add(order);
                } catch(Exception e) {
                    // A value that does not parse as a long is only logged, and success is still
                    // reported with an empty success list.
                    AliSDKLogger.e("add opentrade pay order failed", e);
                }
            }

            TradeServices.executorService.postUITask(new Runnable() {
                @Override
                public void run() {
                    owner.callback.onPaySuccess(result);
                }
            });
        } else if (TextUtils.equals("6001", resultStatus)) {
            CommonUtils.onFailure(owner.callback, ResultCode.USER_CANCEL);
        } else {
            CommonUtils.onFailure(owner.callback, ResultCode.SYSTEM_EXCEPTION);
        }
    }
}
