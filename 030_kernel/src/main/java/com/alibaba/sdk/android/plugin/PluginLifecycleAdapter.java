package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.app.AppContext;

/** A plug-in's lifecycle; the kernel calls start once, in the order the settings list the plug-ins. */
public interface PluginLifecycleAdapter {

    void start(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException;

    void stop(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException;
}
