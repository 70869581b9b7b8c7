/*
 * Boots the kernel from a properties asset and keeps its state in statics: the trimmed settings,
 * the app context with its service registry, and the started plug-ins by name. init builds these
 * in a fixed order: settings, then core services, then plug-ins, so every plug-in can find the
 * core services when it starts. The initialization exchange is posted to the executor service
 * after the plug-ins start, so it sees the InitializationHandlers they registered. The static
 * getters read the same state and give null, or fall back to the global settings, before init or
 * for a plug-in that did not start.
 */
package com.alibaba.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.event.Event;
import com.alibaba.sdk.android.event.EventBus;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.initialization.InitializationHandler;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.tds.TDSService;
import com.alibaba.sdk.android.rpc.RPCServiceClient;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.RpcServiceImpl;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.ut.UserTrackerService;
import com.alibaba.sdk.android.security.AccessController;
import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.security.SecurityServiceImpl;
import com.alibaba.sdk.android.ui.bus.UIBusInfoRegistry;
import com.alibaba.sdk.android.util.TraceHelper;
import com.alibaba.sdk.android.web.CookieService;
import com.alibaba.sdk.android.web.CookieServiceImpl;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kernel. init reads the settings asset, makes the app context and starts every plug-in that
 * the settings list under "plugins", in that order: syncStart, then start. Then, and again at each
 * hot patch alarm, it runs the initialization exchange with the registered InitializationHandlers.
 */
public class AlibabaSDK {

    public static final String SETTINGS_ASSET = "alibabasdk.properties";
    private static final String TAG = "AlibabaSDK";
    private static final String VERSION = "1.0.0";
    /** The RPC target of the initialization exchange. */
    private static final String INIT_TARGET = "sdk-init";
    private static final String HOT_PATCH_ACTION = "com.alibaba.sdk.android.hotpatch.action.HOT_PATCH";

    /**
     * Settings from the asset, trimmed, plus any set at run time. It is a concurrent map, so it
     * accepts no null values, which is why setGlobalProperty removes the key on null.
     */
    private static final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    /**
     * Started plug-ins in start order; a plug-in whose start threw is never added.
     */
    private static final Map<String, PluginContext> plugins = new LinkedHashMap<String, PluginContext>();
    private static AppContext appContext;

    /** Starts the kernel once for an application; a new application (a new process) starts it anew. */
    public static synchronized AppContext init(Context context) {
        // The same application context means the kernel is already up; any other context drops the
        // old settings and plug-ins and starts over.
        if (appContext != null && appContext.getAndroidContext() == context.getApplicationContext()) {
            return appContext;
        }
        properties.clear();
        plugins.clear();
        Properties settings = new Properties();
        try {
            // A missing or unreadable asset makes init throw IllegalStateException, after both
            // maps have already been cleared.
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
        // Environment.valueOf throws when "environment" is missing (null) or names no constant, so
        // the settings must give TEST, ONLINE, PRE or SANDBOX exactly.
        appContext = new AppContext(context.getApplicationContext(), properties.get("appKey"),
                Environment.valueOf(properties.get("environment")), properties.get("userTrackerId"));
        // Core services are registered before any plug-in starts, and lookups return the first
        // match in registration order, so a plug-in registering the same interface later does not
        // replace these for getService.
        final ExecutorService executorService = new ExecutorService();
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
        // Exposes every setting, global or plug-in-prefixed, by its full key, and reads the live
        // map, so later setGlobalProperty changes show through.
        appContext.registerService(new Class[]{AccessController.class}, new AccessController() {
            @Override
            public String getConfigProperty(String key) {
                return properties.get(key);
            }
        }, null);
        TraceHelper.webTTID = appContext.getUserTrackerId();
        String list = properties.get("plugins");
        // The plugins setting is a comma list started left to right; e.g. "trade, login" starts
        // trade, then login. With no such setting no plug-in starts.
        for (String name : list == null ? new String[0] : list.split(",")) {
            startPlugin(name.trim());
        }
        final AppContext started = appContext;
        final Runnable exchange = new Runnable() {
            @Override
            public void run() {
                initialize(started);
            }
        };
        // The first exchange, posted after all plug-ins have started so that their handlers are
        // registered.
        executorService.postTask(exchange);
        // Each hot patch broadcast reposts the same exchange, so handlers get a fresh answer;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending it.
        started.getAndroidContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                executorService.postTask(exchange);
            }
        }, new IntentFilter(HOT_PATCH_ACTION), Context.RECEIVER_NOT_EXPORTED);
        return appContext;
    }

    /**
     * The initialization exchange: one RPC call carrying, under each key, the parameters of every
     * handler that asks this time; each handler gets its value of the answer, or the error, which
     * also posts "init-degrade".
     */
    @SuppressWarnings("rawtypes")
    private static void initialize(AppContext context) {
        List<InitializationHandler> asking = new ArrayList<InitializationHandler>();
        RpcRequest request = new RpcRequest();
        request.target = INIT_TARGET;
        request.version = VERSION;
        request.params = new HashMap<String, Object>();
        // Only handlers answering 1 to getRequestRequirement take part in this round. Two handlers
        // with the same parameter key share one slot, and the later one's parameters win.
        for (InitializationHandler handler : context.getServices(InitializationHandler.class)) {
            if (handler.getRequestRequirement() == 1) {
                asking.add(handler);
                request.params.put(handler.getRequestParameterKey(), handler.createRequestParameters());
            }
        }
        // With no handler asking, no call is made and no event is posted.
        if (asking.isEmpty()) {
            return;
        }
        JSONObject answer = null;
        try {
            // If the call throws, no RpcService is registered, or the answer is not JSON, answer
            // stays null, as it does for a null result. Every asking handler then gets the error.
            String result = context.getService(RpcService.class).invoke(request);
            answer = result == null ? null : new JSONObject(result);
        } catch (Exception e) {
            Log.e(TAG, "the initialization answer can't be read", e);
        }
        // A system-exception code whose message is built with the target name as its argument.
        ResultCode error = ResultCode.create(ResultCode.SYSTEM_EXCEPTION.code, INIT_TARGET);
        for (InitializationHandler handler : asking) {
            if (answer == null) {
                handler.handleResponseError(error.code, error.message);
            } else {
                // A handler whose key is absent or not a JSON object gets null.
                handler.handleResponseValue(answer.optJSONObject(handler.getResponseValueKey()));
            }
        }
        // Posted once per failed round, after all handlers have had the error.
        if (answer == null) {
            context.getService(EventBus.class).postEvent(new Event("init-degrade"));
        }
    }

    /**
     * Starts one plug-in. Its configuration is every setting prefixed with its name and a dot,
     * with the prefix cut; e.g. for "trade", "trade.openType=2" becomes "openType=2". The adapter
     * class comes from "plugin.<name>".
     */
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
        // Any Throwable is logged and skips only this plug-in, which is then not kept in plugins.
        // This covers a missing class entry (Class.forName on null throws NullPointerException)
        // and a failing start.
        try {
            Object adapter = Class.forName(adapterClass).newInstance();
            // An adapter implementing both interfaces gets syncStart first, then start. One
            // implementing neither is still recorded as started.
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
        // For a plug-in that did not start, falls back to the raw global key; e.g.
        // getProperty("trade", "x") reads "trade.x".
        return configurations != null ? configurations.getStringValue(key) : properties.get(plugin + "." + key);
    }

    public static String getGlobalProperty(String key) {
        return properties.get(key);
    }

    public static void setGlobalProperty(String key, String value) {
        // ConcurrentHashMap takes no null value, so null means remove.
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
