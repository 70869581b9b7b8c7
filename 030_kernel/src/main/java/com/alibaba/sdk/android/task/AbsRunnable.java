package com.alibaba.sdk.android.task;

import com.alibaba.sdk.android.trace.AliSDKLogger;

/** A Runnable whose failures are logged instead of thrown. */
public abstract class AbsRunnable implements Runnable {

    public abstract void runWithoutException();

    @Override
    public void run() {
        try {
            runWithoutException();
        } catch (Throwable t) {
            AliSDKLogger.printStackTraceAndMore(t);
        }
    }
}
