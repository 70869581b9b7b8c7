/*
 * Exposes one lazily created instance that fronts the upload and image-loading singletons,
 * forwarding upload, pause, cancel, resume and load calls to them and passing null where an
 * overload omits the namespace. One of the init paths must run before use. init does all setup
 * synchronously on the caller's thread. Both asyncInit variants post network-state, HTTP cache and
 * user-agent setup to MainThreadDelivery and run upload, HttpDNS and analytics setup on a new
 * background thread. The paths differ in the analytics app key: init reads it from the security
 * store, the token variant derives it from the token generator, and the context-only variant sets
 * none.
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
import com.alibaba.sdk.android.media.utils.NetConnection;
import com.alibaba.sdk.android.media.utils.NetState;
import com.alibaba.sdk.android.media.utils.NetUtils;

import java.io.File;

/**
 * Media service Utility Class
 *
 */
public final class MediaService implements ImageLoader, Upload {
    /**
     * Both delegates are fetched once at construction; since this class is a singleton, all
     * callers share the same upload and loader state.
     */
    private final Upload.UploadImpl uploadImpl = Upload.UploadImpl.getInstance();
    private final ImageLoader.ImageLoaderImple loaderImple = ImageLoader.ImageLoaderImple.getInstance();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile MediaService mediaService = null;
    public static final String TAG = "MediaService";

    private MediaService() {
    }

    /**
     * The unsynchronized first check avoids taking the class lock once the instance exists; the
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static MediaService getInstance() {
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
    public final String upload(byte[] data, String dataName, String namespace, UploadOptions options, UploadListener listener) {
        return this.uploadImpl.upload(data, dataName, namespace, options, listener);
    }

    @Override
    public final String upload(File file, String namespace, UploadListener listener) {
        return this.uploadImpl.upload(file, namespace, listener);
    }

    public final String upload(File file, UploadListener listener) {
        return this.uploadImpl.upload(file, null, listener);
    }

    @Override
    public final String upload(File file, String namespace, UploadOptions options, UploadListener listener) {
        return this.uploadImpl.upload(file, namespace, options, listener);
    }

    public final String upload(File file, UploadOptions options, UploadListener listener) {
        return this.uploadImpl.upload(file, null, options, listener);
    }

    public final String upload(byte[] data, String dataName, UploadOptions options, UploadListener listener) {
        return this.uploadImpl.upload(data, dataName, null, options, listener);
    }

    /**
     * Token-taking overloads pass the caller's token through to the matching upload implementation
     * methods and supply no namespace.
     */
    public final String upload(File file, UploadListener listener, String token) {
        return this.uploadImpl.upload(file, null, listener, token);
    }

    public final String upload(File file, UploadOptions options, UploadListener listener, String token) {
        return this.uploadImpl.upload(file, options, listener, token);
    }

    public final String upload(byte[] data, String dataName, UploadOptions options, UploadListener listener, String token) {
        return this.uploadImpl.upload(data, dataName, options, listener, token);
    }

    @Override
    public final void pauseUpload(String taskId) {
        this.uploadImpl.pauseUpload(taskId);
    }

    @Override
    public final void cancelUpload(String taskId) {
        this.uploadImpl.cancelUpload(taskId);
    }

    @Override
    public final void resumeUpload(String taskId, UploadListener listener) {
        this.uploadImpl.resumeUpload(taskId, listener);
    }

    @Override
    public final void loadImage(String uri, LoadingListener listener) {
        this.loaderImple.loadImage(uri, listener);
    }

    @Override
    public final void loadImage(String uri, LoaderOptions options, LoadingListener listener) {
        this.loaderImple.loadImage(uri, options, listener);
    }

    @Override
    public final String getImageUri(String uri, ImageOptions options) {
        return this.loaderImple.getImageUri(uri, options);
    }

    /**
     * A null context throws before any component is touched. The analytics key comes from
     * Authorizer.getAppKey, which is null if the security store lookup throws.
     */
    final void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(Constants.Error.INIT_CONTEXT_WITH_NULL);
        }
        this.uploadImpl.init(context);
        // Called only for its side effect; the returned instance is discarded.
        NetUtils.getInstance(context);
        HttpUtils.openCache(context);
        HttpUtils.setUserAgent(getUserAgent(context));
        HttpDNS.init(context);
        UTAgent.init(context);
        UTAgent.setMediaAppkey(Authorizer.getAppKey(context));
    }

    /**
     * Both arguments are checked before anything is scheduled, so a null argument throws on the
     * caller's thread rather than inside a background task.
     */
    public final void asyncInit(Context context, TokenGenerator tokenGenerator) {
        if (tokenGenerator == null) {
            throw new IllegalArgumentException(Constants.Error.INIT_TOKEN_WITH_NULL);
        }
        if (context == null) {
            throw new IllegalArgumentException(Constants.Error.INIT_CONTEXT_WITH_NULL);
        }
        // Nothing orders the main-thread half against the background half, and the background
        // thread may still be running after this method returns.
        MainThreadDelivery.run(new Runnable() {
            @Override
            public final void run() {
                NetUtils.getInstance(context);
                HttpUtils.openCache(context);
                HttpUtils.setUserAgent(MediaService.this.getUserAgent(context));
            }
        });
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                MediaService.this.uploadImpl.init(context, tokenGenerator);
                HttpDNS.init(context);
                UTAgent.init(context);
                // The analytics app key is derived from the token generator here, not read from
                // the security store as in init.
                UTAgent.setMediaAppkey(EncodeUtil.getAppKey(tokenGenerator));
            }
        };
        new Thread(task).start();
    }

    /**
     * The instance lock is held only while the work is scheduled, not while the posted and
     * threaded tasks run.
     */
    public final synchronized void asyncInit(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(Constants.Error.INIT_CONTEXT_WITH_NULL);
        }
        MainThreadDelivery.run(new Runnable() {
            @Override
            public final void run() {
                NetUtils.getInstance(context);
                HttpUtils.openCache(context);
                HttpUtils.setUserAgent(MediaService.this.getUserAgent(context));
            }
        });
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                // No analytics app key is set on this path.
                MediaService.this.uploadImpl.init(context);
                HttpDNS.init(context);
                UTAgent.init(context);
            }
        };
        new Thread(task).start();
    }

    /**
     * Turns HttpDNS on with its logging off; the result of isExpiredIpEnable is discarded.
     */
    public final void enableHttpDNS() {
        HttpDNS.setEnable(true);
        HttpDNS.isExpiredIpEnable();
        HttpDNS.enableLog(false);
    }

    private String getUserAgent(Context context) {
        String appVersion = Build.MODEL;
        // Build.MODEL can be null, so it falls back to empty to keep replace from throwing.
        if (appVersion == null) {
            appVersion = "";
        }
        // Spaces become underscores, so a model of "Pixel 7" is written as Pixel_7.
        String device = appVersion.replace(" ", "_");
        NetState state = NetConnection.getNetState(context);
        String format = "ALIMEDIASDK_Android_TAE/%s (Android %s; Model %s; Net %s)";
        // The placeholders take, in order, the SDK version, the Android release, the cleaned model
        // and the network state's own format string.
        return String.format(format, Config.SDK_VERSION, Build.VERSION.RELEASE, device, state.getFormat());
    }
}
