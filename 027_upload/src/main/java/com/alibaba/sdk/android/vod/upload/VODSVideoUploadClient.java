package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

/**
 * 视频上传客户端
 *
 */
public interface VODSVideoUploadClient {

    /**
     * 初始化
     */
    void init();

    /**
     * 使用视频和图片上传方式
     * @param vodSessionCreateInfo vodSession相关信息
     * @param callback 上传回调
     */
    void uploadWithVideoAndImg(VodSessionCreateInfo vodSessionCreateInfo, VODSVideoUploadCallback callback);

    /**
     * 使用STS刷新鉴权信息
     * @param accessKeyId 临时STS账号accessKeyId
     * @param accessKeySecret 临时STS账号accessKeySecret
     * @param securityToken 临时STS账号securityToken
     * @param expriedTime 过期时间
     */
    void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime);

    /**
     * 暂停上传
     */
    void pause();

    /**
     * 取消上传
     */
    void cancel();

    /**
     * 恢复上传
     */
    void resume();

    /**
     * 释放
     */
    void release();

    /**
     * 记录用户APP的版本信息
     */
    void setAppVersion(String appVersion);
}
