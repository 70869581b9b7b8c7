/*
 * Runnable that brings up the media SDK. It checks the shared context, initializes the security
 * component, stores the app key in MediaContext.appKey, calls init on NetUtils, HttpUtils,
 * ServerTimeFactory, Upload.UploadImpl, HttpDNS and UTAgent, and then reports the outcome. Every
 * outcome goes through callback, which logs it and, when a callback was given, delivers onSuccess
 * or onFailure on the main thread. A failed step returns or throws, so all later steps are
 * skipped.
 */
package com.alibaba.sdk.android.media.core;

import android.content.Context;

import com.alibaba.sdk.android.media.httpdns.HttpDNS;
import com.alibaba.sdk.android.media.upload.Upload;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.alibaba.sdk.android.media.utils.StringUtils;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.initialize.IInitializeComponent;

/**
 * 初始化Media的任务
 */
class InitMediaTask implements Runnable {

    private InitMediaCallback callback;

    public InitMediaTask(InitMediaCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Without a context nothing else can start, so this fails with CONTEXT_NULL before the
        // security component is touched.
        if(null == MediaContext.context) {
            callback(false, Constants.ErrorCode.CONTEXT_NULL, Constants.Error.INIT_CONTEXT_WITH_NULL);
            return;
        }

        try {
            Context appContext = MediaContext.context;

            IInitializeComponent initializeComponent = SecurityGuardManager.getInitializer();
            initializeComponent.initialize(appContext);

            String appKey = SecurityGuardHelper.getAppkey(appContext);
            // A null or blank key from SecurityGuardHelper stops init with APPKEY_NULL.
            // MediaContext.appKey is written only once a key is found.
            if (StringUtils.isBlank(appKey)) {
                callback(false, Constants.ErrorCode.APPKEY_NULL, Constants.Error.INIT_APPKEY_GET_NULL);
                return;
            }
            MediaContext.appKey = appKey;

            initMediaService(appContext, appKey);

            callback(true, 0, "Success");

        } catch (SecException e) {
            // callback on main thread
            callback(false, e.getErrorCode(), e.toString());

            MediaLog.printStack(e);
        } catch (Throwable t) {
            // callback on main thread
            callback(false, Constants.ErrorCode.INIT_FAILED, t.toString());
            MediaLog.printStack(t);
        }
    }

    /**
     * With a null callback the result is only logged. The parameters are final so that the posted
     * Runnable can capture them.
     */
    private void callback(final boolean success, final int code, final String message) {
        MediaLog.i("MediaService Init Result. Code: " + code + ", msg: " + message);

        // callback on main thread
        if(null == callback) {
            return;
        }
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                if(success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(code, message);
                }
            }
        });
    }

    private void initMediaService(final Context context, String appKey) {
        // These three inits are posted to the main thread, while the rest run on the calling
        // thread. HttpUtils is set up before ServerTimeFactory because ServerTimeFactory's first
        // sync is scheduled with zero delay and calls HttpUtils.get.
        MainThreadDelivery.run(new Runnable() {

            @Override
            public void run() {
                NetUtils.init(context);
                HttpUtils.init(context);
                ServerTimeFactory.init();
            }
        });
        Upload.UploadImpl.init(context);
        HttpDNS.init(context);
        UTAgent.init(context);
        UTAgent.setMediaAppkey(appKey);
    }
}
