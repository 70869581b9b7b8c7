package com.im.av.common;

import mtopsdk.mtop.upload.domain.UploadFileInfo;

/**
 * 上传回调
 *
 */
public interface IUploadListener {

    /**
     * 视频开始上传
     */
    void onVideoUploadStart();

    /**
     * 视频进度更新
     */
    void onVideoUploadProgress(int progress);

    /**
     * 视频上传成功
     */
    void onVideoUploadSuccess(UploadFileInfo uploadFileInfo, String result);

    /**
     * 视频上传失败
     */
    void onVideoUploadError(String code, String message, String detail);

    /**
     * 封面开始上传
     */
    void onCoverUploadStart();

    /**
     * 封面进度更新
     */
    void onCoverUploadProgress(int progress);

    /**
     * 封面上传成功
     */
    void onCoverUploadSuccess(UploadFileInfo uploadFileInfo, String result);

    /**
     * 封面上传失败
     */
    void onCoverUploadError(String code, String message, String detail);

}
