/*
 * Acts as the single public facade for uploading and image loading, forwarding every upload call
 * to the UploadImpl singleton and every image call to ImageLoaderImple. It must be initialized
 * before use, either synchronously through init, which MediaComponent calls, or through one of the
 * asyncInit overloads. The asyncInit overloads split the setup between the main thread and a new
 * background thread and return before it finishes. Static switches turn on HTTPDNS and logging and
 * turn off UT initialization inside the component.
 */
package com.alibaba.sdk.android.media;

import android.content.Context;
import android.os.Build;

import com.alibaba.sdk.android.media.core.MediaContext;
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
 * 目前暴露给外面的只有MediaService<br>
 * 只支持单例，调用MediaService.getInstance()来获取实例<br>
 */
public final class MediaService implements ImageLoader, Upload {
    /**
     * Both delegates are fetched once, when the singleton is created, and are shared by all calls.
     */
    private final Upload.UploadImpl uploadImpl = UploadImpl.getInstance();
    private final ImageLoader.ImageLoaderImple loaderImple = ImageLoaderImple.getInstance();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile MediaService mediaService = null;

    public static final String TAG = "MediaService";

    private MediaService() {
    }

    /**
     * 初始化上传、网络、HttpDNS及UT统计
     * 
     * @param context
     */
    void init(Context context) {
        // Null is rejected here, before any subsystem is touched.
        if (context == null) {
            throw new IllegalArgumentException(" context can not be initialized with null");
        }
        uploadImpl.init(context);
        NetUtils.init(context);
        HttpUtils.init(context);
        HttpDNS.init(context);
        // 关闭Media上传时的UT统计
        turnOffMediaUTInitial();
        // UTAgent.init comes after turnOffMediaUTInitial, so the disabled flag is already set when
        // it runs; the app key set next may be null when Authorizer.getAppKey fails.
        UTAgent.init(context);
        UTAgent.setMediaAppkey(Authorizer.getAppKey(context));
        // app key, server time and the executor of the SID upload tokens
        MediaContext.init(context, null);
    }
    
    /**
     * 使用外部传入的TokenGenerator进行异步初始化
     * 
     * @param context
     * @param tokenGenerator
     */
    public void asyncInit(final Context context, final TokenGenerator tokenGenerator) {
        // Both arguments are checked on the caller's thread before any work is scheduled, so bad
        // input fails immediately.
        if (tokenGenerator == null) {
            throw new IllegalArgumentException(" tokenGenerator can not be initialized with null");
        }
        if (context == null) {
            throw new IllegalArgumentException(" context can not be initialized with null");
        }
        // 需要在主线程中执行
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                NetUtils.init(context);
                HttpUtils.init(context);
            }
        });
        // The rest runs on a new thread with no ordering against the main-thread task above;
        // unlike init, the UT app key is taken from the token generator rather than from the
        // security store.
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                uploadImpl.init(context,tokenGenerator);
                HttpDNS.init(context);
                UTAgent.init(context);
                UTAgent.setMediaAppkey(EncodeUtil.getAppKey(tokenGenerator));
            }
        };
        // The method returns as soon as the thread starts, so callers cannot tell when
        // initialization completes.
        Thread thread = new Thread(initTask);
        thread.start();
    }
    
    /**
     * 异步初始化
     * 
     * @param context
     */
    public synchronized void asyncInit(final Context context){
        if (context == null) {
            throw new IllegalArgumentException(" context can not be initialized with null");
        }
        // synchronized only serializes the scheduling of the two tasks; the background work itself
        // still runs after the method returns.
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                NetUtils.init(context);
                HttpUtils.init(context);
            }
        });
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                // MediaContext is set up first on this thread, before the uploader, HTTPDNS and
                // UT.
                MediaContext.init(context, null);
                uploadImpl.init(context);
                HttpDNS.init(context);
                UTAgent.init(context);
            }
        };
        Thread thread = new Thread(initTask);
        thread.start();
    }

    public static MediaService getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from creating two instances.
        if (mediaService == null) {
            synchronized (MediaService.class) {
                if (mediaService == null) {
                    mediaService = new MediaService();
                }
            }
        }
        return mediaService;
    }

    /**
     * 上传文件到指定空间
     * 
     * @param file
     * @param appKey
     * @param uploadListener
     * @return 上传任务id
     */
    public String upload(File file, String appKey, final UploadListener uploadListener) {
        return uploadImpl.upload(file, appKey, uploadListener);
    }
    
    @Override
    public String upload(File file, String appKey, UploadOptions options,
            UploadListener uploadListener) {
        return uploadImpl.upload(file, appKey, options, uploadListener);
    }

    @Override
    public String upload(byte[] file, String fileSuffix, String appKey,
            UploadOptions options, UploadListener uploadListener) {
        return uploadImpl.upload(file, fileSuffix, appKey, options, uploadListener);
    }

    /**
     * 上传文件，不指定空间
     * 
     * @param file
     * @param uploadListener
     * @return 上传任务id
     */
    public String upload(File file,UploadListener uploadListener) {
        // A null appKey is passed for an upload without a named space; these overloads otherwise
        // match the ones that take an appKey.
        return uploadImpl.upload(file, null, uploadListener);
    }
    
    public String upload(File file, UploadOptions options, UploadListener uploadListener) {
        return uploadImpl.upload(file, null, options, uploadListener);
    }

    public String upload(byte[] file, String fileSuffix, UploadOptions options,
                         UploadListener uploadListener) {
        return uploadImpl.upload(file, fileSuffix, null, options, uploadListener);
    }
    

    /**
     * @param file
     * @param uploadListener
     * @param uploadToken  外部传入的uploadToken
     * @return 上传任务id
     */
    public String upload(File file, UploadListener uploadListener, String uploadToken) {
        // Overloads taking an uploadToken go through upload_mini with the caller's token instead
        // of the appKey-based path, and no appKey is passed.
        return uploadImpl.upload_mini(file, null, uploadListener, uploadToken);
    }
    
    public String upload(File file, UploadOptions options, UploadListener uploadListener, String uploadToken) {
        return uploadImpl.upload_mini(file, options, uploadListener, uploadToken);
    }

    public String upload(byte[] file, String fileSuffix, UploadOptions options,
                         UploadListener uploadListener, String uploadToken) {
        return uploadImpl.upload_mini(file, fileSuffix, options, uploadListener, uploadToken);
    }
   
    /**
     * 取消上传任务
     * 
     * @param OSSUploadId
     */
    public boolean cancelUpload(String OSSUploadId) {
        return uploadImpl.cancelUpload(OSSUploadId);
    }

    /**
     * 暂停上传任务
     * 
     * @param OSSUploadId
     */
    public boolean pauseUpload(String OSSUploadId) {
        return uploadImpl.pauseUpload(OSSUploadId);
    }

    /**
     * 继续上传任务（断点续传）<br>
     * 
     * @param OSSUploadId
     *            被暂停任务的id
     * @param uploadListener
     *            继续上传时需要的监听（老的uploadListener可能已经释放了引用）
     */
    public void resumeUpload(String OSSUploadId, UploadListener uploadListener) {
        uploadImpl.resumeUpload(OSSUploadId, uploadListener);
    }

    /**
     * 获取自适应的图片链接
     * 
     * @param uri
     * @param imageOptions
     * @return
     */
    @Override
    public String getImageUri(String uri, ImageOptions imageOptions) {
        return loaderImple.getImageUri(uri, imageOptions);
    }

    @Override
    public void loadImage(String uri, LoadingListener loadingListener) {
        loaderImple.loadImage(uri, loadingListener);

    }

    @Override
    public void loadImage(String uri, LoaderOptions loaderOptions, LoadingListener loadingListener) {
        loaderImple.loadImage(uri, loaderOptions, loadingListener);
    }

    /**
     * 开启HTTPDNS
     */
    public static void enableHttpDNS() {
        // Static, so it can be called before or without getInstance.
        HttpDNS.setEnable(true);
        HttpDNS.isExpiredIpEnable();
    }

    /**
     * 开启日志
     */
    public static void enableLog() {
        // Turns on logging in three places at once: the media log, HTTPDNS and UT.
        MediaLog.setEnabled(true);
        HttpDNS.enableLog(true);
        UTAgent.setEnableLog(true);
    }

    /**
     * 关闭Media组件内部的初始化UT
     */
    public static void turnOffMediaUTInitial() {
        // init calls this itself, so the synchronous path always disables UT initialization, while
        // neither asyncInit overload calls it.
        UTAgent.enableInitial(false);
    }

    private String getUserAgent(Context context) {
        // The %s slots take, in order, the SDK version, the Android release, the model and the
        // network state text.
        String userAgentTemplate = "ALIMEDIASDK_Android_TAE/%s (Android %s; Model %s; Net %s)";
        // Spaces in the model become underscores, so "Model X 2" turns into "Model_X_2"; a null
        // model becomes an empty string.
        String phoneModel = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL.replace(" ", "_");

        // NetConnection reads the state from the given context, and the format call below uses
        // netState without a null check.
        NetState netState = NetConnection.getNetState(context);

        String userAgent = String.format(userAgentTemplate, Config.SDK_VERSION, Build.VERSION.RELEASE,
                phoneModel, netState.getFormat());

        return userAgent;
    }
    

}
