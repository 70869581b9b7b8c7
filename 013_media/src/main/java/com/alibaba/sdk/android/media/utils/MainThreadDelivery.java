package com.alibaba.sdk.android.media.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main thread: run at once when already there, else posted.
 */
public final class MainThreadDelivery {

    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
