package com.alibaba.sdk.android.system;

import android.os.Looper;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.security.SecurityGuardService;

/** What the system plug-in's parts share; BaseSystemLifecycleAdapter fills it when the plug-in starts. */
public class SystemContext {

    public static AppContext appContext;
    /** The kernel's service registry (the app context). */
    public static AppContext registry;
    public static SecurityGuardService signService;
    /** The TOP gateway (plug-in config "topUrl"). */
    public static String topUrl;
    public static LooperProvider looperProvider;
    public static ExecutorService executorService;

    /** The looper that location callbacks arrive on: the main one. */
    public static class LooperProvider {

        public Looper getDefaultLooper() {
            return Looper.getMainLooper();
        }
    }
}
