/*
 * Initializes the shared hot-patch manager when the plugin starts, then copies any alarm settings
 * present in the plugin configuration into the manager's saved properties; stop does nothing.
 */
package com.alibaba.sdk.android.hotpatch.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;

import java.util.HashMap;
import java.util.Map;

public class HotPatchLifecycleAdapter implements PluginLifecycleAdapter {
    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {
        HotPatchManagerImpl.INSTANCE.init(appContext);
        PluginConfigurations configurations = pluginContext.getPluginConfigurations();
        Map<String, Object> news = new HashMap<>();
        // A null result means the key is absent and nothing is stored; any non-null string, even
        // an empty one, is passed on.
        String disableAlarm = configurations.getStringValue("disable_alarm");
        if (disableAlarm != null) {
            news.put("disable_alarm", disableAlarm);
        }

        // -1 marks "not configured", so an explicit setting of -1 is also ignored; a value of 30
        // is stored as 30.
        int delay = configurations.getIntValue("alarm_delay_seconds", -1);
        if (delay != -1) {
            news.put("alarm_delay_seconds", delay);
        }
        // With neither key present, the save call is skipped entirely.
        if (news.size() > 0) {
            HotPatchManagerImpl.INSTANCE.saveProperties(news);
        }
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {

    }
}
