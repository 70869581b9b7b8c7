/*
 * Shared intent keys, action strings, request-type values and upload status codes for the
 * short-video screens. IMPlayRecordVideoActivity builds its upload request from the EXTRA_* keys
 * under ST_UPLOAD_ACTION and reports status under ST_UPLOAD_RESULT_ACTION. Receivers match on the
 * string values themselves, so changing a value breaks any side that still uses the old one.
 */
package com.im;

public interface IVideoProtocal {

    /**
     * -------------------------------------------旺信短视频部分--------------------------------------------
     */
    // Extra：视频的本地路径
    String EXTRA_VIDEO_PATH = "videoPath";
    // Extra：视频帧图像的本地路径
    String EXTRA_FRAME_PIC_PATH = "framePicPath";
    // Extra：视频时长
    String EXTRA_VIDEO_DURATION = "videoDuration";
    /**
     * Extra: size of the video file as an int. The preview screen shows it formatted and forwards
     * it unchanged.
     */
    String EXTRA_VIDEO_SIZE = "videoSize";
    // Extra：视频帧图像的宽
    String EXTRA_FRAME_PIC_WIDTH = "framePicWidth";
    // Extra：视频帧图像的高
    String EXTRA_FRAME_PIC_HEIGHT = "framePicHeight";
    // Extra：录制界面的模式
    String EXTRA_SITUATION_TYPE = "situationType";
    // 发送短视频对应的URI关键字
    String RECORD_ACTION_URI = "http://svideo.m.taobao.com/av/imrecorder.html";
    // 发送短视频对应的Path关键字
    String RECORD_ACTION_PATH = "/av/imrecorder.html";
    // 点击聊天中短视频跳转到指定页面对应的URI关键字
    String PLAY_ACTION_URI = "http://svideo.m.taobao.com/av/implayer.html";
    // 点击聊天中短视频跳转到指定页面对应的Path关键字
    String PLAY_ACTION_PATH = "/av/implayer.html";
    // 发送视频的VALUE
    int S_FOR_SEND_VIDEO = 101;
    // 发送视频并发布秀的VALUE
    int S_FOR_PUBLISH = 102;
    // 发附件的VALUE
    int S_FOR_OTHER = 103;

    /**
     * -------------------------------------------首淘短视频部分--------------------------------------------
     */
    // 发送短视频对应的URI关键字
    String ST_RECORD_ACTION_URI = "http://svideo.m.taobao.com/av/imstrecorder.html";
    // 发送短视频对应的Path关键字
    String ST_RECORD_PATH = "/av/imstrecorder.html";
    // 点击聊天中短视频跳转到指定页面对应的URI关键字
    String ST_PLAY_ACTION_URI = "http://svideo.m.taobao.com/av/imstplayer.html";
    // 点击聊天中短视频跳转到指定页面对应的Path关键字
    String ST_PLAY_PATH = "/av/imstplayer.html";
    // 预览短视频跳转到指定页面对应的URI关键字
    String ST_PREVIEW_ACTION_URI = "http://svideo.m.taobao.com/av/imstpreview.html";
    // 预览短视频跳转到指定页面对应的Path关键字
    String ST_PREVIEW_PATH = "/av/imstpreview.html";

    // 视频上传intent的Action
    String ST_UPLOAD_ACTION = "com.alibaba.mobileim.uploadvideo";
    // 视频上传结果返回的intent的Action
    String ST_UPLOAD_RESULT_ACTION = "com.alibaba.mobileim.uploadvideoresult";
    // 向外界请求token的intent的Action
    String ST_UPLOAD_TOKEN_ACTION = "com.alibaba.mobileim.uploadvideotoken";

    // 向外界返回token的Extra
    String EXTRA_UPLOAD_TOKEN = "uploadToken";
    // 视频质量
    String EXTRA_QUALITY = "quality";
    // 视频最大录制时长
    String EXTRA_MAX_DURATION = "maxDuration";
    // 消息msgId
    String EXTRA_MSGID = "msgId";

    // 标示上传结果有没有错误
    String EXTRA_UPLOAD_RESULT = "uploadResult";
    /**
     * Extra: error message of a failed upload. Receivers match this exact key string.
     */
    String EXTRA_UPLOAD_ERRORMSG = "uploadErroMsg";
    // 上传的进度
    String EXTRA_UPLOAD_PROGRESS = "uploadProgress";
    // 上传的目标
    String EXTRA_UPLOAD_TARGET = "uploadTarget";
    // 上传的ID，区别不同的上传文件
    String EXTRA_UPLOAD_ID = "uploadID";
    // 上传的状态
    String EXTRA_UPLOAD_STATUS = "uploadStatus";

    // 上传状态
    int UPLOAD_NIL = 0; // nil
    /**
     * Values sent in EXTRA_UPLOAD_STATUS. The preview screen sends its upload request with
     * UPLOAD_NIL and its first result broadcast with UPLOAD_INIT.
     */
    int UPLOAD_INIT = 10; // init
    int UPLOAD_DOING = 11; // doing
    int UPLOAD_SUCCESS = 12; // success
    int UPLOAD_FAIL = 13; // fail
}
