package com.alibaba.sdk.android.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The kernel's executor: the UI thread and a pool for background tasks. */
public class ExecutorService {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Executor pool = Executors.newCachedThreadPool();

    public void postUITask(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void postTask(Runnable runnable) {
        pool.execute(runnable);
    }
}
