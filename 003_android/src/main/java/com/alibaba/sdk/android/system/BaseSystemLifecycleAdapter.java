/*
 * Starts the system plug-in. start first copies the kernel's services and the plug-in's topUrl
 * into SystemContext's static fields, then registers services with the app context. stop does
 * nothing, so those fields stay set after the plug-in stops.
 */
package com.alibaba.sdk.android.system;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.impl.CredentialManager;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;
import com.alibaba.sdk.android.webview.handler.SessionExceptionUrlHandler;

/**
 * The system plug-in's base: fills SystemContext, then registers the session services and the
 * handler of the sign-fail URL, before the subclass registers its own services.
 */
public class BaseSystemLifecycleAdapter implements PluginLifecycleAdapter {

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {
        SystemContext.appContext = appContext;
        // The same object serves as both the app context and the service registry.
        SystemContext.registry = appContext;
        // These services are looked up, not created; each field holds whatever the app context has
        // for that class.
        SystemContext.signService = appContext.getService(SecurityGuardService.class);
        SystemContext.executorService = appContext.getService(ExecutorService.class);
        SystemContext.topUrl = pluginContext.getPluginConfigurations().getStringValue("topUrl");
        SystemContext.looperProvider = new SystemContext.LooperProvider();
        // One CredentialManager instance answers lookups for both SessionService and LoginService;
        // SystemContext is filled before this, so its fields are already set when these services
        // are registered.
        appContext.registerService(new Class[]{SessionService.class, LoginService.class}, CredentialManager.INSTANCE, null);
        // A new handler object is created on each start and registered as an OverrideURLHandler.
        appContext.registerService(new Class[]{OverrideURLHandler.class}, new SessionExceptionUrlHandler(), null);
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {
    }
}
