/*
 * Singleton facade that passes upload, upload-control and image-loading calls to the shared upload
 * and image-loader implementations, and sets up the network-state, HTTP cache, user-agent, HTTP
 * DNS and statistics helpers they rely on. Callers get the instance through getInstance and run
 * one of the init variants with a context before uploading or loading. Both asyncInit variants
 * split setup in two: network state, HTTP cache and user agent are handed to MainThreadDelivery,
 * while upload init, HTTP DNS and statistics run on a newly started thread. Those parts may
 * therefore not be ready when asyncInit returns.
 */
package com.alibaba.sdk.android.media;

import android.content.Context;
import android.os.Build;

import com.alibaba.sdk.android.media.httpdns.HttpDNS;
import com.alibaba.sdk.android.media.imageloader.ImageLoader;
import com.alibaba.sdk.android.media.imageloader.ImageOptions;
import com.alibaba.sdk.android.media.imageloader.LoaderOptions;
import com.alibaba.sdk.android.media.imageloader.LoadingListener;
import com.alibaba.sdk.android.media.upload.TokenGenerator;
import com.alibaba.sdk.android.media.upload.Upload;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetConnection;
import com.alibaba.sdk.android.media.utils.NetState;
import com.alibaba.sdk.android.media.utils.NetUtils;

import java.io.File;

/**
 * 媒体服务主入口(单例)
 */
public final class MediaService implements ImageLoader, Upload {

    /**
     * Both delegates come from their own singletons when the single MediaService is created, so
     * every call on this facade reaches the same shared upload and loader state.
     */
    private final Upload.UploadImpl uploadImpl = UploadImpl.getInstance();
    private final ImageLoader.ImageLoaderImple loaderImple = ImageLoaderImple.getInstance();

    /**
     * MediaService标识
     */
    public static final String TAG = "MediaService";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile MediaService mediaService = null;

    private MediaService() {

    }

    /**
     * Synchronous setup that runs every step on the caller's thread in this order, and rejects a
     * null context before any step runs; the statistics app key is read through Authorizer from
     * the context.
     */
    void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(" context can not be initialized with null");
        }
        uploadImpl.init(context);
        NetUtils.getInstance(context);
        HttpUtils.openCache(context);
        // The user agent includes the network state as it is at init time, and nothing in this
        // class rebuilds it afterwards.
        HttpUtils.setUserAgent(getUserAgent(context));
        HttpDNS.init(context);
        UTAgent.init(context);
        UTAgent.setMediaAppkey(Authorizer.getAppKey(context));
    }

    /**
     * 异步初始化
     *
     * @param context 上下文件(用于全局)
     */
    public final void asyncInit(Context context, TokenGenerator tokenGenerator) {
        // Both arguments are checked before any work is scheduled, so a null fails on the calling
        // thread rather than inside the background task.
        if (tokenGenerator == null) {
            throw new IllegalArgumentException(" tokenGenerator can not be initialized with null");
        }
        if (context == null) {
            throw new IllegalArgumentException(" context can not be initialized with null");
        }
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                NetUtils.getInstance(context);
                HttpUtils.openCache(context);
                HttpUtils.setUserAgent(getUserAgent(context));
            }
        });
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                // Unlike the other variants, the upload side gets the token generator here, and
                // the statistics app key on the next lines is derived from it through EncodeUtil
                // rather than Authorizer.
                uploadImpl.init(context, tokenGenerator);
                HttpDNS.init(context);
                UTAgent.init(context);
                UTAgent.setMediaAppkey(EncodeUtil.getAppKey(tokenGenerator));
            }
        };
        // Each call starts a new thread, so calling asyncInit twice runs the whole background
        // setup twice.
        new Thread(initTask).start();
    }

    /**
     * 异步初始化
     *
     * @param context 上下文件(用于全局)
     */
    public final synchronized void asyncInit(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(" context can not be initialized with null");
        }
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                NetUtils.getInstance(context);
                HttpUtils.openCache(context);
                HttpUtils.setUserAgent(getUserAgent(context));
            }
        });
        // Without a token generator the upload side is initialised from the context alone, and no
        // media app key is given to UTAgent.
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                uploadImpl.init(context);
                HttpDNS.init(context);
                UTAgent.init(context);
            }
        };
        new Thread(initTask).start();
    }

    /**
     * 获取实例
     */
    public static MediaService getInstance() {
        // Double-checked locking: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (mediaService == null) {
            synchronized (MediaService.class) {
                if (mediaService == null) {
                    mediaService = new MediaService();
                }
            }
        }
        return mediaService;
    }

    @Override
    public final String upload(File file, String namespace, UploadListener listener) {
        return uploadImpl.upload(file, namespace, listener);
    }

    @Override
    public final String upload(File file, String namespace, UploadOptions uploadOptions, UploadListener listener) {
        return uploadImpl.upload(file, namespace, uploadOptions, listener);
    }

    @Override
    public final String upload(byte[] data, String dataName, String namespace, UploadOptions uploadOptions, UploadListener listener) {
        return uploadImpl.upload(data, dataName, namespace, uploadOptions, listener);
    }

    /**
     * Overloads without a namespace pass null for it; the token-taking File overload with options
     * and the byte[] overload with a token pass no namespace argument at all.
     */
    public final String upload(File file, UploadListener listener) {
        return uploadImpl.upload(file, null, listener);
    }

    public final String upload(File file, UploadOptions uploadOptions, UploadListener listener) {
        return uploadImpl.upload(file, null, uploadOptions, listener);
    }

    public final String upload(byte[] data, String dataName, UploadOptions uploadOptions, UploadListener listener) {
        return uploadImpl.upload(data, dataName, null, uploadOptions, listener);
    }

    /**
     * The caller-supplied token is forwarded unchanged to the upload implementation.
     */
    public final String upload(File file, UploadListener listener, String token) {
        return uploadImpl.upload(file, null, listener, token);
    }

    public final String upload(File file, UploadOptions uploadOptions, UploadListener listener, String token) {
        return uploadImpl.upload(file, uploadOptions, listener, token);
    }

    public final String upload(byte[] data, String dataName, UploadOptions uploadOptions, UploadListener listener, String token) {
        return uploadImpl.upload(data, dataName, uploadOptions, listener, token);
    }

    @Override
    public final void cancelUpload(String uploadTaskId) {
        uploadImpl.cancelUpload(uploadTaskId);
    }

    @Override
    public final void pauseUpload(String uploadTaskId) {
        uploadImpl.pauseUpload(uploadTaskId);
    }

    @Override
    public final void resumeUpload(String uploadTaskId, UploadListener uploadListener) {
        uploadImpl.resumeUpload(uploadTaskId, uploadListener);
    }

    @Override
    public final String getImageUri(String uri, ImageOptions options) {
        return loaderImple.getImageUri(uri, options);
    }

    @Override
    public final void loadImage(String uri, LoadingListener listener) {
        loaderImple.loadImage(uri, listener);
    }

    @Override
    public final void loadImage(String uri, LoaderOptions loaderOptions, LoadingListener listener) {
        loaderImple.loadImage(uri, loaderOptions, listener);
    }

    /**
     * 激活并开启HttpDNS
     */
    public final void enableHttpDNS() {
        HttpDNS.setEnable(true);
        HttpDNS.isExpiredIpEnable();
    }

    /**
     * 打开log
     */
    public final void enableLog() {
        // Switches logging on in MediaLog, HTTP DNS and UTAgent together; UTAgent also turns on UT
        // debug mode.
        MediaLog.setEnabled(true);
        HttpDNS.enableLog(true);
        UTAgent.setEnableLog(true);
    }

    /**
     * Builds the HTTP user agent from SDK version, Android release, device model and network
     * state. Example: model "Pixel 4" on release "10" gives "ALIMEDIASDK_Android_TAE/<sdk version>
     * (Android 10; Model Pixel_4; Net <net format>)".
     */
    private String getUserAgent(Context context) {
        String userAgentFormat = "ALIMEDIASDK_Android_TAE/%s (Android %s; Model %s; Net %s)";
        String mobileType = Build.MODEL;
        // A null model becomes an empty string, and spaces become underscores so the model stays a
        // single token inside the header.
        if (mobileType == null) {
            mobileType = "";
        } else {
            mobileType = mobileType.replace(" ", "_");
        }
        final NetState netState = NetConnection.getNetState(context);
        return String.format(userAgentFormat, Config.SDK_VERSION, Build.VERSION.RELEASE, mobileType,
                netState.getFormat());
    }
}
