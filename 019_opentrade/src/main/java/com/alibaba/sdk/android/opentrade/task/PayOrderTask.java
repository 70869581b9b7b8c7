/*
 * Wraps a PayOrderRunnable in an InitWaitTask under "api_opentrade_showPayOrder" and holds the
 * string-slicing helper that PayResultRunnable applies to the payment reply.
 */
package com.alibaba.sdk.android.opentrade.task;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.opentrade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.util.CommonUtils;

/**
 * 支付订单
 */
public final class PayOrderTask extends InitWaitTask {

    /**
     * @param activity 当前页面
     * @param orderId 交易订单ID
     * @param outPayId 外部支付ID
     * @param amount 支付金额
     * @param timeout 交易超时时间
     * @param callback 处理回调
     */
    public PayOrderTask(Activity activity, Long orderId, String isvOrderId, String outPayId, long amount, String timeout, TradeProcessCallback callback){
        super(activity, callback, new PayOrderRunnable(orderId, isvOrderId, outPayId, amount, timeout, callback, activity), "api_opentrade_showPayOrder");
    }

    @Override
    protected void doWhenException(Throwable throwable) {
        // An exception passed here reaches the caller's callback as SYSTEM_EXCEPTION.
        CommonUtils.onFailure(failureCallback, ResultCode.SYSTEM_EXCEPTION);
    }
    /**
     * 获取字符串中{tag=value,tag=value}中的值
     */
    static String substringBetween(String str, String open, String close) {
        // retVal starts as the input so that, if substring throws (for instance when close does
        // not occur after start), the whole input string is returned.
        Object retVal = str;

        // start points just past the first match of open; for "resultStatus={9000};memo=" with
        // open "resultStatus={" it is 14, close is found at 18, and the result is "9000".
        final int start = str.indexOf(open) + open.length();

        try {
            if (close != null) {
                retVal = str.substring(start, str.indexOf(close, start));
            } else {
                retVal = str.substring(start);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (String) retVal;
    }
}
