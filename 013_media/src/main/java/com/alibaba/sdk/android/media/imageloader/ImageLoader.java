/*
 * Declares the image loading API and its single implementation. getImageUri appends processing
 * parameters from ImageOptions to a URL synchronously. loadImage queues an ImageLoaderTask on a
 * thread pool; the task fetches the image and reports to the listener. The implementation is a
 * lazily created singleton whose pool and default options are made once and shared by all calls.
 */
package com.alibaba.sdk.android.media.imageloader;

import com.alibaba.sdk.android.media.core.Config;
import com.alibaba.sdk.android.media.utils.ExecutorFactory;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.util.concurrent.ExecutorService;

public interface ImageLoader {

    /**
     * 同步返回图片url,需传入完整的图片地址
     */
    String getImageUri(String url, ImageOptions mImageOptions);

    void loadImage(String url, LoadingListener listener);

    void loadImage(String url, LoaderOptions options, LoadingListener listener);

    final class ImageLoaderImpl implements com.alibaba.sdk.android.media.imageloader.ImageLoader {
        /**
         * Pool size and thread priority come from Config, and every task submitted by loadImage
         * runs here.
         */
        final ExecutorService mService = ExecutorFactory.createExecutor(Config.IMAGELOADER_POOL_SIZE, Config.IMAGELOADER_THREAD_PRIORITY);
        final LoaderOptions mDefaultOptions = LoaderOptions.createSimple();
        /**
         * volatile lets the double-checked locking in getInstance hand other threads a fully
         * constructed instance.
         */
        private static volatile ImageLoader.ImageLoaderImpl mLoaderImple;
        private static final String TAG = "ImageLoaderImple";

        private ImageLoaderImpl() {

        }

        public static ImageLoader.ImageLoaderImpl getInstance() {
            if (mLoaderImple == null) {
                synchronized (ImageLoader.ImageLoaderImpl.class) {
                    if (mLoaderImple == null) {
                        mLoaderImple = new ImageLoader.ImageLoaderImpl();
                    }
                }
            }
            return mLoaderImple;
        }

        @Override
        public String getImageUri(String url, ImageOptions imageOptions) {
            // A blank url or null options returns url unchanged; otherwise the suffix is appended,
            // e.g. "a.jpg" with width 100 becomes "a.jpg@_100w" followed by the format extension.
            if (!StringUtils.isBlank(url) && imageOptions != null) {
                return new StringBuilder(url).append(imageOptions.builderStr()).toString();
            }
            return url;
        }

        @Override
        public void loadImage(String url, LoadingListener listener) {
            loadImage(url, null, listener);
        }

        @Override
        public void loadImage(String url, LoaderOptions options, LoadingListener listener) {
            // Null options fall back to the shared simple defaults.
            if (options == null) {
                options = mDefaultOptions;
            }
            // Without a listener there is nowhere to report the result, so nothing is submitted
            // and only an error is logged.
            if (listener == null) {
                MediaLog.e(TAG, "listener == null");
            } else {
                mService.submit(new ImageLoaderTask.ImageLoaderTaskImple(url, options, listener));

            }
        }
    }

}
