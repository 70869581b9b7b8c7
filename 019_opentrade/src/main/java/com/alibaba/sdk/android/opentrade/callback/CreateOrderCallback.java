package com.alibaba.sdk.android.opentrade.callback;

import com.alibaba.sdk.android.callback.FailureCallback;

/**
 * 创建订单回调
 */
public interface CreateOrderCallback extends FailureCallback {
    /**
     * 调用成功，并返回创建的订单
     *
     * @param order 创建的订单的ID
     */
    void onSuccess(Long order);
}
