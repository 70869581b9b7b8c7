/*
 * Registers services with the app context when the system plugin starts, after the base adapter
 * has run its own start. The TOP service is always registered, with the $isv_scope$ attribute set
 * to true. The location services depend on two plugin configuration flags that both default to
 * false, so by default the native provider, the location service and four resolvers are all
 * registered.
 */
package com.alibaba.sdk.android.system;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.el.ELResolverProvider;
import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.location.LocationServiceProvider;
import com.alibaba.sdk.android.location.impl.DefaultLocationService;
import com.alibaba.sdk.android.location.impl.LocationValueResolver;
import com.alibaba.sdk.android.location.impl.SystemLocationProvider;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.top.TopService;
import com.alibaba.sdk.android.top.impl.TopComponent;

import java.util.Collections;

public class SystemLifecycleAdapter extends BaseSystemLifecycleAdapter {
    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {
        super.start(appContext, pluginContext);
        appContext.registerService(new Class[]{TopService.class}, new TopComponent(), Collections.singletonMap("$isv_scope$", "true"));
        PluginConfigurations pluginConfigurations = pluginContext.getPluginConfigurations();
        // Setting disableLocationService to true skips every location registration below,
        // including the resolvers.
        if (!pluginConfigurations.getBooleanValue("disableLocationService", false)) {
            // The native provider can be turned off on its own while the location service and
            // resolvers still register.
            if (!pluginConfigurations.getBooleanValue("disableNativeLocationServiceProvider", false)) {
                appContext.registerService(new Class[]{LocationServiceProvider.class}, new SystemLocationProvider(), Collections.singletonMap("location_provider", "native"));
            }
            // This one is registered with null attributes, unlike the other services here.
            appContext.registerService(new Class[]{LocationService.class}, DefaultLocationService.INSTANCE, null);
            Class<ELResolverProvider>[] resolverTypes = new Class[]{ELResolverProvider.class};
            LocationValueResolver locationValueResolver = LocationValueResolver.INSTANCE;
            // The same resolver instance is registered four times, each time under a different key
            // attribute.
            appContext.registerService(resolverTypes, locationValueResolver, Collections.singletonMap("key", "latitude"));
            appContext.registerService(resolverTypes, locationValueResolver, Collections.singletonMap("key", "longitude"));
            appContext.registerService(resolverTypes, locationValueResolver, Collections.singletonMap("key", "accuracy"));
            appContext.registerService(resolverTypes, locationValueResolver, Collections.singletonMap("key", "altitude"));
        }
    }
}
