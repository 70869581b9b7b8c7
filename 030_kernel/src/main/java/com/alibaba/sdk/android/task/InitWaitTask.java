package com.alibaba.sdk.android.task;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.util.CommonUtils;

/**
 * Runs an API call's work in the background once the kernel is started (starting it if the app
 * has not); a failure goes to the call's callback as SYSTEM_EXCEPTION.
 */
public class InitWaitTask extends AbsAsyncTask<Void, Void, Void> {

    protected final Activity activity;
    protected final FailureCallback failureCallback;
    protected final Runnable runnable;
    protected final String name;

    public InitWaitTask(Activity activity, FailureCallback failureCallback, Runnable runnable, String name) {
        this.activity = activity;
        this.failureCallback = failureCallback;
        this.runnable = runnable;
        this.name = name;
    }

    @Override
    protected Void asyncExecute(Void... params) {
        if (AlibabaSDK.getAppContext() == null) {
            AlibabaSDK.init(activity);
        }
        runnable.run();
        return null;
    }

    @Override
    protected void doWhenException(Throwable t) {
        AliSDKLogger.e("InitWaitTask", name + " failed", t);
        CommonUtils.onFailure(failureCallback, ResultCode.SYSTEM_EXCEPTION);
    }
}
