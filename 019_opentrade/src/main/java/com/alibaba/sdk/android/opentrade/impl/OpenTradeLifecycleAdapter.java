/*
 * Connects the trade plugin to the host app. start copies the host's user-tracker, RPC and
 * executor services into the static fields of TradeServices, then registers a new
 * OpenTradeServiceImpl under OpenTradeService with the "$isv_scope$" property set to "true". stop
 * removes that registration.
 */
package com.alibaba.sdk.android.opentrade.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.opentrade.OpenTradeService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.ut.UserTrackerService;

import java.util.Collections;
import java.util.Map;

public class OpenTradeLifecycleAdapter implements PluginLifecycleAdapter {

    /**
     * Kept from start so that stop can remove the registration. It is null before start and after
     * stop, so calling stop twice does nothing the second time.
     */
    private ServiceRegistration serviceRegistration;

    public void start(AppContext appContext, PluginContext pluginContext) {
        // The shared fields are filled before the service is registered, so they are already set
        // once the service can be looked up.
        TradeServices.appContext = appContext;
        TradeServices.userTrackerService = (UserTrackerService) appContext.getService(UserTrackerService.class, null);
        TradeServices.rpcService = (RpcService) appContext.getService(RpcService.class, null);
        TradeServices.executorService = (ExecutorService) appContext.getService(ExecutorService.class, null);
        Map properties = Collections.singletonMap("$isv_scope$", "true");
        this.serviceRegistration = appContext.registerService(new Class[]{OpenTradeService.class}, new OpenTradeServiceImpl(), properties);
    }

    public void stop(AppContext appContext, PluginContext pluginContext) {
        if (this.serviceRegistration != null) {
            appContext.unregisterService(this.serviceRegistration);
            this.serviceRegistration = null;
        }
    }
}
