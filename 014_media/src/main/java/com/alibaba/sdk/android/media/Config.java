/*
 * Holds the media code's tunable constants as public static, non-final fields, so any caller can
 * change them at runtime before they are read.
 */
package com.alibaba.sdk.android.media;

/**
 * 
 * This class is Configuration<br>
 * 配置类，包含了mediaSDK的一些常量<br>
 */
public class Config {

    public static String SDK_VERSION = "4.1.4";
    public static String SDK_TYPE = "Android";

    public static int HTTP_CONNECT_TIMEOUT = 10 * 1000;// http连接超时
    public static int HTTP_READ_TIMEOUT = 60 * 1000;// http读取超时
    public static int HTTP_RETRY_COUNTS = 2;
    public static int BUFFER_SIZE = 4096;

    public static String UPLOAD_HOST_ONLINE = "http://upload.media.aliyun.com";
    /**
     * Starts with the same value as UPLOAD_HOST_ONLINE, but the two are separate fields and differ
     * once either is reassigned.
     */
    public static String UPLOAD_HOST = "http://upload.media.aliyun.com";

    public static int UPLOAD_THREAD_POOL_SIZE = 3;
    public static int UPLOAD_THREAD_PRIORITY = Thread.NORM_PRIORITY;

    /**
     * The default block is 2 * 1024 * 1024 = 2097152 bytes, between the 500 * 1024 = 512000 byte
     * minimum and the 5 * 1024 * 1024 = 5242880 byte maximum below.
     */
    public static int UPLOAD_BLOCK_DEF_SIZE = 2 * 1024 * 1024;

    public static int UPLOAD_BLOCK_MAX_SIZE = 5 * 1024 * 1024;
    public static int UPLOAD_BLOCK_MIN_SIZE = 500 * 1024;

    public static int IMAGELOADER_POOL_SIZE = 3;
    public static int IMAGELOADER_THREAD_PRIORITY = Thread.NORM_PRIORITY;
    // 默认图片下载后，图片展示的最大宽度
    public static int IMAGELOADER_MAX_WIDTH = 720;
    // 默认图片下载后，图片展示的最大高度
    public static int IMAGELOADER_MAX_HEIGHT = 1280;

    public static String UPLOAD_AK_TOP = "UPLOAD_AK_TOP";

    // 日志上传地址
    public static String BI_HOST_LOGPUSH = "http://file.tae.taobao.com/client/log/push";
}
