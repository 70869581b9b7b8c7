/*
 * Starts the tlog plugin by initializing and registering the shared TlogServiceImpl and storing
 * the upload, RPC and configuration handles in TlogContext. It then triggers a log upload when the
 * REAL_TIME_UPLOAD_TLOG setting moves to a new value. The last value seen is kept under
 * OLD_REAL_TIME_UPLOAD_TLOG in the ALIBABA_SDK_DYNAMIC_CONFIG preferences. A change is picked up
 * either at the next start, by comparing the setting with that stored value, or while running,
 * through a property-change listener.
 */
package com.alibaba.sdk.android.tlog.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.config.PropertyChangeListener;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.tlog.file.TlogFileUploadListener;
import com.alibaba.sdk.android.upload.UploadService;

import java.util.HashMap;
import java.util.Map;

public class TlogLifecycleAdapter implements PluginLifecycleAdapter {

    public void start(final AppContext appContext, PluginContext context) {
        // init runs before registerService, so any caller that looks the service up finds it
        // already configured, including its disabled flag.
        TlogServiceImpl.INSTANCE.init(appContext);
        appContext.registerService(new Class[]{TlogService.class}, TlogServiceImpl.INSTANCE, null);
        // These handles must be in TlogContext before any upload call below, because upload
        // returns early when TlogContext.uploadService is null.
        TlogContext.uploadService = appContext.getService(UploadService.class);
        TlogContext.rpcService = appContext.getService(RpcService.class);
        final PluginConfigurations pluginConfigurations = TlogContext.pluginConfigurations = context.getPluginConfigurations();

        final SharedPreferences sharedPreferences = appContext.getAndroidContext().getSharedPreferences("ALIBABA_SDK_DYNAMIC_CONFIG", Context.MODE_PRIVATE);
        // Read once at start; "0" comes back when nothing is stored, and the listener never
        // uploads while this captured value is "0".
        final String oldValue = sharedPreferences.getString("OLD_REAL_TIME_UPLOAD_TLOG", "0");

        pluginConfigurations.registerPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChanged(String key, String previousValue, final String newValue) {
                // compares against the value stored in preferences when the plugin started
                if ("REAL_TIME_UPLOAD_TLOG".equals(key) && previousValue != null
                        && newValue != null && !(newValue.trim().equals("")) && !oldValue.equals("0") && !oldValue.equals(newValue)) {
                    // Example: with "3.1" stored at start, a change to "4.2" uploads and commits
                    // "4.2"; commit writes synchronously.
                    upload(appContext, extractPrefix(newValue));
                    sharedPreferences.edit().putString("OLD_REAL_TIME_UPLOAD_TLOG", newValue).commit();
                }
            }
        });

        String realTimeUploadTlogConfig = pluginConfigurations.getStringValue("REAL_TIME_UPLOAD_TLOG");
        // A missing or blank setting ends start without writing preferences, so the stored value
        // stays as it was.
        if (realTimeUploadTlogConfig == null || realTimeUploadTlogConfig.trim().equals("")) {
            return;
        }

        if (sharedPreferences.contains("OLD_REAL_TIME_UPLOAD_TLOG")) {
            // A stored "0" never triggers an upload and is never overwritten here; any other
            // stored value that differs from the current setting uploads once and is replaced.
            if (!oldValue.equals("0") && !oldValue.equals(realTimeUploadTlogConfig)) {
                upload(appContext, extractPrefix(realTimeUploadTlogConfig));
                sharedPreferences.edit().putString("OLD_REAL_TIME_UPLOAD_TLOG", realTimeUploadTlogConfig).commit();
            }
        } else {
            // On the first start that has a setting the value is only recorded, so an upload needs
            // a later change.
            sharedPreferences.edit().putString("OLD_REAL_TIME_UPLOAD_TLOG", realTimeUploadTlogConfig).commit();
        }
    }

    /**
     * Returns the text before the first dot when the split yields more than one piece: "12.3"
     * gives "12", ".5" gives "" and "7" gives "7"; "5." splits to one piece because String.split
     * drops trailing empty strings, so it comes back unchanged.
     */
    private static String extractPrefix(String realTimeUploadTlogConfig) {
        String[] split = realTimeUploadTlogConfig.split("\\.");
        if (split.length > 1) {
            return split[0];
        }
        return realTimeUploadTlogConfig;
    }

    @Override
    public void stop(AppContext appContext, PluginContext context) {

    }

    /**
     * Does nothing without an UploadService. Uploads today's log file; tid is not a file path.
     */
    public void upload(final AppContext appContext, final String tid) {
        if (TlogContext.uploadService != null) {
            // uploadLogFile reads no instance fields, so this new object behaves like INSTANCE for
            // uploads.
            TlogServiceImpl tlogService = new TlogServiceImpl();
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("utdid", appContext.getUserTrackerId());
            // With no path given, TlogServiceImpl uploads from TlogFormat.DEFAULT_PATH, and this
            // listener replaces TlogContext.tlogFileUploadListener.
            tlogService.uploadLogFile(appContext.getAndroidContext(), extras, new TlogFileUploadListener());
        }
    }
}
