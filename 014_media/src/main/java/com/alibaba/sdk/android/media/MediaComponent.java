/*
 * Acts as the plugin entry point. start stores the host's SessionService in a static field,
 * registers the MediaService singleton as a service and then initializes it with the Android
 * context; stop removes that registration. The static session is what Authorizer reads, so it
 * stays null until start succeeds.
 */
package com.alibaba.sdk.android.media;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.session.SessionService;

import java.util.Collections;

/**
 * Plugin component of MediaSDK; registers MediaService on start
 */
public final class MediaComponent implements PluginLifecycleAdapter {

    private ServiceRegistration mRegistration;
    private static final String TAG = "MediaComponent";
    private static SessionService mSession;

    static SessionService getSessionService() {
        return mSession;
    }

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        // A null AppContext only logs, leaving the session and the registration unset.
        if (appContext != null) {
            init(appContext);
        } else
            MediaLog.e(TAG, "start appContext == null");
    }

    private void init(AppContext context){
        mSession = context.getService(SessionService.class, null);
        // 暴露服务给该插件的控件调用
        mRegistration = context.registerService(new Class[] { MediaService.class }, MediaService.getInstance(),
                Collections.singletonMap("$isv_scope$", "true"));
        MediaService.getInstance().init(context.getAndroidContext());
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        // Guards against stop being called without a successful start.
        if (mRegistration != null) {
            mRegistration.unregister();
        }
    }
}
