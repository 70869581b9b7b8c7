package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.plugin.config.PluginConfigurations;

/** What the kernel hands a plug-in beside the app context. */
public class PluginContext {

    private final PluginConfigurations pluginConfigurations;

    public PluginContext(PluginConfigurations pluginConfigurations) {
        this.pluginConfigurations = pluginConfigurations;
    }

    public PluginConfigurations getPluginConfigurations() {
        return pluginConfigurations;
    }
}
