/*
 * Callback contract for an image-loading task, reporting either a failure with a reason string or
 * completion; BaseLoadingListener supplies empty bodies so a subclass overrides only the callback
 * it needs.
 */
package com.alibaba.sdk.android.media.imageloader;

/**
 * ImageLoader加载监听器
 */
public interface LoadingListener {

    /**
     * 加载失败
     *
     * @param imageLoaderTask 图片加载task
     * @param failReason      失败原因
     */
    void onLoadingFailed(ImageLoaderTask imageLoaderTask, String failReason);

    /**
     * 加载完成
     *
     * @param imageLoaderTask 图片加载task
     */
    void onLoadingComplete(ImageLoaderTask imageLoaderTask);

    /**
     * LoadingListener基类
     */
    class BaseLoadingListener implements LoadingListener {

        /**
         * Empty body, so a failure is silently ignored unless a subclass overrides it.
         */
        @Override
        public void onLoadingFailed(ImageLoaderTask imageLoaderTask, String failMsg) {

        }

        @Override
        public void onLoadingComplete(ImageLoaderTask imageLoaderTask) {

        }
    }
}
