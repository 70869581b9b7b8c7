/*
 * Wraps a CreateOrderRunnable in an InitWaitTask under the tag "api_opentrade_createOrder",
 * passing the same callback as the failure callback and into the runnable.
 */
package com.alibaba.sdk.android.opentrade.task;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.opentrade.callback.CreateOrderCallback;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.Map;

/**
 * 创建订单task
 */
public final class CreateOrderTask extends InitWaitTask {
    public CreateOrderTask(Activity activity, String isvOrderId, Long itemId, String itemTitle, Long amount, Map<String, Object> data, CreateOrderCallback callback){
        super(activity, callback, new CreateOrderRunnable(activity, isvOrderId, itemId, itemTitle, amount, data, callback), "api_opentrade_createOrder");
    }

    @Override
    protected void doWhenException(Throwable throwable) {
        // An exception passed here is reported to the caller's callback as SYSTEM_EXCEPTION.
        CommonUtils.onFailure(failureCallback, ResultCode.SYSTEM_EXCEPTION);
    }
}
