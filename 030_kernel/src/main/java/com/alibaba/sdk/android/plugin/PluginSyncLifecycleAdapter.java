package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.app.AppContext;

/** A plug-in part that the kernel runs before any start. */
public interface PluginSyncLifecycleAdapter {

    void syncStart(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException;
}
