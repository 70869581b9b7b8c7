package com.alibaba.sdk.android;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.event.EventBus;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.tds.TDSService;
import com.alibaba.sdk.android.rpc.RPCServiceClient;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.RpcServiceImpl;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.ut.UserTrackerService;
import com.alibaba.sdk.android.security.AccessController;
import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.security.SecurityServiceImpl;
import com.alibaba.sdk.android.ui.bus.UIBusInfoRegistry;
import com.alibaba.sdk.android.util.TraceHelper;
import com.alibaba.sdk.android.web.CookieService;
import com.alibaba.sdk.android.web.CookieServiceImpl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kernel. init reads the settings asset, makes the app context and starts every plug-in that
 * the settings list under "plugins", in that order: syncStart, then start.
 */
public class AlibabaSDK {

    public static final String SETTINGS_ASSET = "alibabasdk.properties";
    private static final String TAG = "AlibabaSDK";
    private static final String VERSION = "1.0.0";

    private static final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private static final Map<String, PluginContext> plugins = new LinkedHashMap<String, PluginContext>();
    private static AppContext appContext;

    /** Starts the kernel once for an application; a new application (a new process) starts it anew. */
    public static synchronized AppContext init(Context context) {
        if (appContext != null && appContext.getAndroidContext() == context.getApplicationContext()) {
            return appContext;
        }
        properties.clear();
        plugins.clear();
        Properties settings = new Properties();
        try {
            InputStream in = context.getAssets().open(SETTINGS_ASSET);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't read the settings " + SETTINGS_ASSET, e);
        }
        for (String name : settings.stringPropertyNames()) {
            properties.put(name, settings.getProperty(name).trim());
        }
        appContext = new AppContext(context.getApplicationContext(), properties.get("appKey"),
                Environment.valueOf(properties.get("environment")), properties.get("userTrackerId"));
        ExecutorService executorService = new ExecutorService();
        appContext.registerService(new Class[]{ExecutorService.class}, executorService, null);
        appContext.registerService(new Class[]{TDSService.class}, new TDSService(), null);
        RpcService rpcService = new RpcServiceImpl(appContext);
        appContext.registerService(new Class[]{RpcService.class}, rpcService, null);
        appContext.registerService(new Class[]{RPCServiceClient.class}, new RPCServiceClient(rpcService, executorService), null);
        SecurityGuardService securityGuardService = new SecurityGuardService(appContext.getAndroidContext());
        appContext.registerService(new Class[]{SecurityGuardService.class}, securityGuardService, null);
        appContext.registerService(new Class[]{UserTrackerService.class}, new UserTrackerService(appContext, properties.get("appSecret")), null);
        appContext.registerService(new Class[]{EventBus.class}, new EventBus(), null);
        appContext.registerService(new Class[]{UIBusInfoRegistry.class}, new UIBusInfoRegistry(), null);
        appContext.registerService(new Class[]{SecurityService.class}, new SecurityServiceImpl(appContext.getAndroidContext(), securityGuardService), null);
        appContext.registerService(new Class[]{CookieService.class}, new CookieServiceImpl(), null);
        appContext.registerService(new Class[]{AccessController.class}, new AccessController() {
            @Override
            public String getConfigProperty(String key) {
                return properties.get(key);
            }
        }, null);
        TraceHelper.webTTID = appContext.getUserTrackerId();
        String list = properties.get("plugins");
        for (String name : list == null ? new String[0] : list.split(",")) {
            startPlugin(name.trim());
        }
        return appContext;
    }

    private static void startPlugin(String name) {
        Map<String, String> config = new HashMap<String, String>();
        String prefix = name + ".";
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                config.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        PluginContext pluginContext = new PluginContext(new PluginConfigurations(config));
        String adapterClass = properties.get("plugin." + name);
        try {
            Object adapter = Class.forName(adapterClass).newInstance();
            if (adapter instanceof PluginSyncLifecycleAdapter) {
                ((PluginSyncLifecycleAdapter) adapter).syncStart(appContext, pluginContext);
            }
            if (adapter instanceof PluginLifecycleAdapter) {
                ((PluginLifecycleAdapter) adapter).start(appContext, pluginContext);
            }
            plugins.put(name, pluginContext);
            Log.i(TAG, "plug-in started: " + name + " (" + adapterClass + ")");
        } catch (Throwable e) {
            Log.e(TAG, "plug-in failed to start: " + name + " (" + adapterClass + ")", e);
        }
    }

    public static AppContext getAppContext() {
        return appContext;
    }

    /** The configuration of a started plug-in, whose changes reach its listeners. */
    public static PluginConfigurations getPluginConfigurations(String plugin) {
        PluginContext pluginContext = plugins.get(plugin);
        return pluginContext == null ? null : pluginContext.getPluginConfigurations();
    }

    public static <T> T getService(Class<T> type) {
        return appContext == null ? null : appContext.getService(type);
    }

    public static String getProperty(String plugin, String key) {
        PluginConfigurations configurations = getPluginConfigurations(plugin);
        return configurations != null ? configurations.getStringValue(key) : properties.get(plugin + "." + key);
    }

    public static String getGlobalProperty(String key) {
        return properties.get(key);
    }

    public static void setGlobalProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public static String getVersion() {
        return VERSION;
    }
}
