package com.alibaba.sdk.android.media;

/**
 * 配置
 */
public final class Config {

    public static String SDK_VERSION = "4.0.4"; // 版本

    /**
     * http 连接超时时间
     * 10秒
     */
    public static int HTTP_CONNECT_TIMEOUT = 10 * 1000;

    /**
     * http 读取超时时间
     * 60秒
     */
    public static int HTTP_READ_TIMEOUT = 60 * 1000;

    /**
     * http 重试次数
     * 默认2次
     */
    public static int HTTP_RETRY_COUNTS = 2;


    /**
     * 文件缓冲大小 1024的倍数
     */
    public static int BUFFER_SIZE = 1024 * 4;

    /**
     * 日志上传地址
     */
    public static String BI_HOST_LOGPUSH = "http://file.tae.taobao.com/client/log/push";

    /**
     * 上传服务器 url
     */
    public static String UPLOAD_HOST_ONLINE = "http://upload.media.aliyun.com";
    /**
     * UPLOAD_HOST takes the value of UPLOAD_HOST_ONLINE once, when the class is initialized.
     * Reassigning UPLOAD_HOST_ONLINE later does not change it.
     */
    public static String UPLOAD_HOST = UPLOAD_HOST_ONLINE;


    /**
     * 上传线程池大小
     */
    public static int UPLOAD_THREAD_POOL_SIZE = 3;

    /**
     * 上传线程优先级
     * 1~10
     * 线程设置为高优先级时，并发数及效率还受cpu及空闲内存影响， 不能决定其一定会更早执行
     */
    public static int UPLOAD_THREAD_PRIORITY = 5;

    /**
     * 上传分块大小：默认、最大、最小
     */
    public static int UPLOAD_BLOCK_DEF_SIZE = 1024 * 1024 * 2; // 2M
    /**
     * All three are byte counts: default 2,097,152, max 5,242,880, min 512,000. The minimum is 500
     * * 1024, not half of 1024 * 1024.
     */
    public static int UPLOAD_BLOCK_MAX_SIZE = 1024 * 1024 * 5; // 5M
    public static int UPLOAD_BLOCK_MIN_SIZE = 1024 * 500; // 500k


    /**
     * ImageLoader 线程池大小
     */
    public static int IMAGELOADER_POOL_SIZE = 3;

    /**
     * ImageLoader 线程优先级
     * 1~10
     * 线程设置为高优先级时，并发数及效率还受cpu及空闲内存影响， 不能决定其一定会更早执行
     */
    public static int IMAGELOADER_THREAD_PRIORITY = 5;

    /**
     * 图片最大宽度 720 ,超过此值会按照比例缩小
     */
    public static int IMAGELOADER_MAX_WIDTH = 720;

    /**
     * 图片最大高度 1280 ,超过此值会按照比例缩小
     */
    public static int IMAGELOADER_MAX_HEIGHT = 1280;
}
