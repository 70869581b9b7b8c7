package com.alibaba.sdk.android.httpdns.plugin;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;

import java.util.Collections;
import java.util.Map;

public class HttpDnsComponent implements PluginSyncLifecycleAdapter {
    @Override
    public void syncStart(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        Map<String, String> tradeServicePropertiess = Collections.singletonMap("$isv_scope$", "true");
        appContext.registerService(new Class[]{HttpDnsService.class}, HttpDns.getService(), tradeServicePropertiess);
        HttpDnsLog.Logd("httpdns", "[HttpDnsComponent] onesdk start httpdns success.");
    }

}
