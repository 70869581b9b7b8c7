/*
 * A process-wide facade for uploads and image loading that forwards each call to the shared
 * singleton implementations from Upload.UploadImpl and ImageLoader.ImageLoaderImple, which are
 * captured once when the sole instance is built. asyncInit must be given a non-null Context; it
 * hands the network and HTTP setup to MainThreadDelivery and starts a new thread for upload,
 * HttpDNS and UT setup. The static switches for HttpDNS, logging and UT initialization need no
 * instance.
 */
package com.alibaba.sdk.android.media;

import android.content.Context;

import com.alibaba.sdk.android.media.httpdns.HttpDNS;
import com.alibaba.sdk.android.media.imageloader.ImageLoader;
import com.alibaba.sdk.android.media.imageloader.ImageOptions;
import com.alibaba.sdk.android.media.imageloader.LoaderOptions;
import com.alibaba.sdk.android.media.imageloader.LoadingListener;
import com.alibaba.sdk.android.media.upload.Upload;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetUtils;

import java.io.File;

/**
 * Media服务，提供统一的上传/下载服务接口。
 *
 */
public final class WantuService implements ImageLoader {

    public final static String TAG = "MediaService";

    /**
     * Volatile so that a thread reading a non-null reference in the unlocked check of getInstance
     * sees a fully built instance.
     */
    private static volatile WantuService mediaService;

    /**
     * Both delegates are fetched once, when the single WantuService is built, and every forwarding
     * method below uses them.
     */
    private final Upload.UploadImpl uploadImpl = Upload.UploadImpl.getInstance();
    private final ImageLoader.ImageLoaderImple loaderImple = ImageLoader.ImageLoaderImple.getInstance();

    private WantuService() {
    }

    public static WantuService getInstance() {
        if (mediaService == null) {
            synchronized (WantuService.class) {
                // Checked again under the class lock because another thread may have created the
                // instance between the first check and acquiring the lock.
                if (mediaService == null) {
                    mediaService = new WantuService();
                }
            }
        }
        return mediaService;
    }

    /**
     * Synchronized only covers scheduling the two tasks, and the method returns once the
     * background thread has started. Each call schedules both tasks again, and this method does
     * not order them relative to each other.
     */
    public synchronized final void asyncInit(final Context context) {
        // A null context is rejected here, before any task that would hold it is scheduled.
        if (context == null) {
            throw new IllegalArgumentException(Constants.Error.INIT_CONTEXT_WITH_NULL);
        }
        // init network config
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                // init http config
                NetUtils.init(context);
                HttpUtils.init(context);
            }
        });

        // The upload implementation, HttpDNS and UTAgent are initialized in this order on a
        // separate thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                uploadImpl.init(context);
                // init HttpDns
                HttpDNS.init(context);
                UTAgent.init(context);
            }
        };
        // A fresh, unnamed thread is started for each asyncInit call.
        new Thread(task).start();
    }

    /**
     * 上传
     *
     * @param file     上传的文件对象
     * @param token    上传凭证
     */
    public final String upload(File file, UploadListener listener, String token) {
        // Same as the options overload with null options, so upload_mini decides what default
        // behaviour applies.
        return uploadImpl.upload_mini(file, null, listener, token);
    }

    /**
     * 上传
     *
     * @param file     上传的文件对象
     * @param token    上传凭证
     */
    public final String upload(File file, UploadOptions uploadOptions, UploadListener listener, String token) {
        return uploadImpl.upload_mini(file, uploadOptions, listener, token);
    }

    /**
     * 上传
     *
     * @param data     要上传的数据
     * @param dataName 模拟文件名
     * @param token    上传凭证
     */
    public final String upload(byte[] data, String dataName, UploadOptions uploadOptions, UploadListener listener, String token) {
        // Uploads an in-memory byte array, with dataName supplying the file name that a file
        // upload would otherwise provide.
        return uploadImpl.upload_mini(data, dataName, uploadOptions, listener, token);
    }

    /**
     * 取消上传
     */
    public final void cancelUpload(String uploadTaskId) {
        uploadImpl.cancelUpload(uploadTaskId);
    }

    /**
     * 暂停上传
     */
    public final void pauseUpload(String uploadTaskId) {
        uploadImpl.pauseUpload(uploadTaskId);
    }

    /**
     * 恢复上传
     */
    public final void resumeUpload(String uploadTaskId, UploadListener uploadListener) {
        uploadImpl.resumeUpload(uploadTaskId, uploadListener);
    }

    /**
     * 获取图片处理uri
     */
    @Override
    public final String getImageUri(String uri, ImageOptions options) {
        return loaderImple.getImageUri(uri, options);
    }

    /**
     * 加载图片
     */
    @Override
    public final void loadImage(String uri, LoadingListener listener) {
        loaderImple.loadImage(uri, listener);
    }

    /**
     * 加载图片
     */
    @Override
    public final void loadImage(String uri, LoaderOptions loaderOptions, LoadingListener listener) {
        loaderImple.loadImage(uri, loaderOptions, listener);

    }


    /**
     * 启用HttpDNS
     */
    public static void enableHttpDNS() {
        // Turns HttpDNS on for the whole process; this is static and independent of asyncInit.
        HttpDNS.setEnable(true);
        HttpDNS.isExpiredIpEnable();
    }

    /**
     * 设置日志开关
     */
    public static void enableLog() {
        MediaLog.setEnabled(true);
        HttpDNS.enableLog(true);
    }

    /**
     * 关闭 UT 自动初始化
     */
    public static void turnOffMediaUTInitial() {
        // Uses the fully qualified name even though UTAgent is imported; this disables UTAgent
        // initialization through enableInitial(false).
        com.alibaba.sdk.android.media.ut.UTAgent.enableInitial(false);
    }


}
