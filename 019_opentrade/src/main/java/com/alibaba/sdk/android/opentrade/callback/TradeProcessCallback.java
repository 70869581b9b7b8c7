package com.alibaba.sdk.android.opentrade.callback;

import com.alibaba.sdk.android.callback.FailureCallback;

/**
 * 支付订单回调
 */
public interface TradeProcessCallback extends FailureCallback {

    /**
     * 支付成功
     *
     * @param result 支付状态
     */
    void onPaySuccess(TradeResult result);
}
