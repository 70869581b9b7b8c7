/*
 * Plugin start hook that wires the resolver into the host SDK. It registers the shared HttpDns
 * service under the HttpDnsService interface, applies optional server overrides from plugin
 * configuration, then initializes the service with the Android context. Overrides are applied
 * before init, so the first requests already use them.
 */
package com.alibaba.sdk.android.httpdns.plugin;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.config.ServerArgs;
import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;

import java.util.Collections;
import java.util.Map;

public class HttpDnsComponent implements PluginSyncLifecycleAdapter {
    @Override
    public void syncStart(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        // The registration carries a single property marking its scope as true.
        Map<String, String> tradeServicePropertiess = Collections.singletonMap("$isv_scope$", "true");
        appContext.registerService(new Class[]{HttpDnsService.class}, HttpDns.getService(), tradeServicePropertiess);
        PluginConfigurations config = pluginContext.getPluginConfigurations();
        String serverIp = config.getStringValue("serverIp");
        // Only a configured serverIp enables the overrides; port and appId pass through and are
        // ignored by turnOnTestMode when empty.
        if (serverIp != null) {
            ServerArgs.turnOnTestMode(serverIp, config.getStringValue("serverPort"), config.getStringValue("appId"));
        }
        HttpDns.getService().init(appContext.getAndroidContext());
        HttpDnsLog.Logd("httpdns", "[HttpDnsComponent] onesdk start httpdns success.");
    }

}
