package com.alibaba.sdk.android.upload;

import java.io.InputStream;

/**
 * 文件上传服务,提供分段上传的功能。<br/>
 */
public interface UploadService {

    /**
     * 文件上传
     *
     * @param uploadFileContext 上传的文件附带的上下文内容
     * @param uploadFilePath    上传文件的路径
     * @param handler           文件上传监听器
     */
    void upload(UploadFileContext uploadFileContext, String uploadFilePath, FileUploadHandler handler);

    /**
     * 上传文件
     *
     * @param uploadFileContext 上传的上下文内容
     * @param inputStream       上传的文件流
     * @param handler           文件上传监听器
     * @deprecated
     */
    @Deprecated
    public void upload(UploadFileContext uploadFileContext, InputStream inputStream,
                       FileUploadHandler handler);


    /**
     * 移除所有的待上传任务
     *
     * @param filePath
     */
    @Deprecated
    public void remove(String filePath);

    /**
     * 上传文件时的监听器
     */
    public interface FileUploadHandler {
        /**
         * 当上传开始的时候
         */
        public void onStart();

        /**
         * 当上传过程发生错误情况下的回调
         *
         * @param errorCode 返回的errorCode
         * @param message   错误信息
         */
        public void onError(String errorCode, String message);

        /**
         * 文件上传成功的回调
         *
         * @param uploadFileContext 文件上传的上下文
         * @param remoteFilePath    文件上传成功之后的地址
         */
        public void onFinish(UploadFileContext uploadFileContext, String remoteFilePath);

        /**  @param step 文件上传的百分比
        */
        public void onProgress(int step);

    }
}
