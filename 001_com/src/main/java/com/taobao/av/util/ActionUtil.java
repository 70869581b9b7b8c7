/*
 * Holds the intent action strings for the recorder's success and error broadcasts and the extra
 * keys for video path, cover path and error code.
 */
package com.taobao.av.util;

public class ActionUtil {
    public static final String ACTION_TAORECORDER_SUCCESS = "com.taobao.taorecorder.action.success_action";
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    public static final String EXTRA_COVER_PATH = "coverPath";
    public static final String ACTION_TAORECORDER_ERROR = "com.taobao.taorecorder.action.error_action";
    public static final String EXTRA_ERRORCODE = "errorCode";
}
