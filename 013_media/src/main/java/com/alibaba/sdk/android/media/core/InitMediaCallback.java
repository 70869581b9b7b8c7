package com.alibaba.sdk.android.media.core;

/**
 * Media服务初始化回调
 */
public interface InitMediaCallback {

    /**
     * Media服务初始化成功后调用
     */
    void onSuccess();

    /**
     * Media服务初始化失败后调用
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    void onFailure(int errorCode, String msg);

}
