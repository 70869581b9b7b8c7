/*
 * Implements TlogService on top of the collect package: init configures and starts TlogSetup,
 * hands it to TlogConfig, and flushes CollectManager when the UI is hidden. Logging calls reach
 * LogPrinter only when CommonUtils.isApplicationDefaultProcess() returned 1 during init; otherwise
 * they return at once. Uploads fill the UploadRecordStore singleton with a resolved file path,
 * source, extras and fixed parameters, then start it, after recording the listener in TlogContext.
 */
package com.alibaba.sdk.android.tlog.service;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.tlog.util.FileUtils;
import com.alibaba.sdk.android.tlog.collect.AppKeyProvider;
import com.alibaba.sdk.android.tlog.collect.CollectManager;
import com.alibaba.sdk.android.tlog.collect.TlogFormat;
import com.alibaba.sdk.android.tlog.collect.TlogConfig;
import com.alibaba.sdk.android.tlog.collect.LogPrinter;
import com.alibaba.sdk.android.tlog.collect.TlogSetup;
import com.alibaba.sdk.android.tlog.file.TlogFileUploadListener;
import com.alibaba.sdk.android.tlog.file.UploadRecordStore;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class TlogServiceImpl implements TlogService {
    /**
     * Single instance initialized and registered by TlogLifecycleAdapter; its disabled flag is the
     * one the logging methods check.
     */
    public static final TlogServiceImpl INSTANCE = new TlogServiceImpl();
    /**
     * False until init runs, so logging calls made before init still reach LogPrinter.
     */
    private boolean disabled;

    public void init(final AppContext appContext) {
        // Stored before the process check so TlogContext.appContext is set even when logging ends
        // up disabled.
        TlogContext.appContext = appContext;
        // Only a result of 1 enables logging; any other value makes every log call a no-op and
        // skips the setup below.
        disabled = CommonUtils.isApplicationDefaultProcess() != 1;
        if (disabled) {
            return;
        }
        final TlogSetup setup = TlogSetup.getInstance();
        setup.prepare();
        setup.setLevel("Info");
        setup.start();
        setup.enableFileOutput();
        setup.setContext(appContext.getAndroidContext());

        // The provider asks appContext for the key on each call instead of copying it now.
        TlogConfig.setAppKeyProvider(new AppKeyProvider() {
            @Override
            public String getAppKey() {
                return appContext.getAppKey();
            }
        });
        TlogConfig.setNamespace("baichuan");
        TlogConfig.setSetup(setup);

        // Called after the provider, namespace and setup are set, so TlogConfig.init runs with all
        // three in place.
        TlogConfig.init(appContext.getAndroidContext(), "baichuan", "tlog");

        // ComponentCallbacks2 and Context.registerComponentCallbacks exist from API level 14, so
        // older devices get no flush on trim.
        if (Build.VERSION.SDK_INT >= 14) {
            appContext.getAndroidContext().registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {

                }

                @Override
                public void onTrimMemory(int level) {
                    // Only TRIM_MEMORY_UI_HIDDEN, sent when the app's UI leaves the screen, calls
                    // CollectManager.flush; other trim levels are ignored.
                    switch (level) {
                        case TRIM_MEMORY_UI_HIDDEN:
                            CollectManager.getInstance().flush();
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void uploadLogFile(Context context, Map<String, Object> extras, TlogFileUploadListener tlogFileUploadListener) {
        uploadLogFile(context, extras,  null, tlogFileUploadListener);
    }

    @Override
    public void uploadLogFile(Context context, Map<String, Object> extras, String filePath, TlogFileUploadListener tlogFileUploadListener) {
        // Static and overwritten on every call, so with overlapping uploads only the most recent
        // listener is kept.
        TlogContext.tlogFileUploadListener = tlogFileUploadListener;
        UploadRecordStore uploadRecordStore = UploadRecordStore.getInstance(context);
        // A null path falls back to TlogFormat.DEFAULT_PATH; both branches go through
        // FileUtils.resolvePath.
        if (filePath == null) {
            uploadRecordStore.setFilePath(FileUtils.resolvePath(TlogFormat.DEFAULT_PATH));
        } else {
            uploadRecordStore.setFilePath(FileUtils.resolvePath(filePath));
        }
        uploadRecordStore.setSource("client");
        // setExtras, setParams and upload may throw JSONException; it is printed and swallowed, so
        // this method returns normally and never calls the listener itself.
        try {
            uploadRecordStore.setExtras(extras);
            Map<String, Object> params = new HashMap<String, Object>();
            // The same fixed values are sent for every upload made through this method.
            params.put("userId", "-1");
            params.put("serviceId", "motu-remote");
            params.put("serialNumber", "-1");
            params.put("taskId", "-1");
            uploadRecordStore.setParams(params);
            uploadRecordStore.upload();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logv(String oc, String rawMessage) {
        // Same guard in each level method: when init disabled logging, the message is dropped
        // without reaching LogPrinter.
        if (disabled) {
            return;
        }
        LogPrinter.verbose(oc, rawMessage);
    }

    @Override
    public void logd(String oc, String rawMessage) {
        if (disabled) {
            return;
        }
        LogPrinter.debug(oc, rawMessage);
    }

    @Override
    public void logi(String oc, String rawMessage) {
        if (disabled) {
            return;
        }
        LogPrinter.info(oc, rawMessage);
    }

    @Override
    public void logw(String oc, String rawMessage) {
        if (disabled) {
            return;
        }
        LogPrinter.warn(oc, rawMessage);
    }

    @Override
    public void loge(String oc, String rawMessage) {
        if (disabled) {
            return;
        }
        LogPrinter.error(oc, rawMessage);
    }
}
