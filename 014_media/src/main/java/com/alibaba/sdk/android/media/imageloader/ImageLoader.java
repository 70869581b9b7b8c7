/*
 * Declares the image loading API and its single implementation, which turns an image URL plus
 * processing options into a request URI and runs downloads on a shared background executor.
 * Callers get the lazily created singleton, can build a URI with getImageUri, then call loadImage.
 * Each call becomes one ImageLoaderTaskImple submitted to the pool, and that task reports results
 * to the listener.
 */
package com.alibaba.sdk.android.media.imageloader;

import com.alibaba.sdk.android.media.Config;
import com.alibaba.sdk.android.media.utils.ExecutorFactory;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.util.concurrent.ExecutorService;

public interface ImageLoader {
	String getImageUri(String url, ImageOptions builder);
	void loadImage(String url, LoadingListener listener);
	void loadImage(String url, LoaderOptions options, LoadingListener listener);

	 final class ImageLoaderImple implements ImageLoader {
        private static final String TAG = "ImageLoaderImple";


        /**
         * Pool size and thread priority come from Config, and every load submitted through this
         * instance shares these threads.
         */
        final ExecutorService mService = ExecutorFactory.createExecutor(
				Config.IMAGELOADER_POOL_SIZE, Config.IMAGELOADER_THREAD_PRIORITY);

        /**
         * Volatile so the double-checked locking in getInstance publishes a fully constructed
         * instance to other threads.
         */
        private static volatile ImageLoaderImple mLoaderImple;
        final LoaderOptions mDefaultOptions = LoaderOptions.createSimple();

        private ImageLoaderImple() {
        }

        public static ImageLoaderImple getInstance() {
            if (mLoaderImple == null) {
                synchronized (ImageLoaderImple.class) {
                    if (mLoaderImple == null) {
                        mLoaderImple = new ImageLoaderImple();
                    }
                }
            }
            return mLoaderImple;
        }

        @Override
        public final String getImageUri(String url, ImageOptions options) {
            // With a blank url or null options the url is returned unchanged; otherwise the
            // options suffix is appended directly, giving the url followed by something like
            // "@_300w" and a format extension.
            if (!StringUtils.isBlank(url) && options != null) {
                StringBuilder uriSb = new StringBuilder(url);
                return uriSb.append(options.builderStr()).toString();
            }
            return url;
        }

        @Override
        public final void loadImage(String url,
                                    LoadingListener listener) {
            loadImage(url, null, listener);
        }

        /**
         * Submits an {@link ImageLoaderTask} to the loader's executor.
         */
        @Override
        public final void loadImage(String uri, LoaderOptions options,
                                    LoadingListener listener) {
            // Null options fall back to the shared default options; a null listener causes the
            // request to be logged and dropped, so no task is submitted.
            if (options == null) {
                options = mDefaultOptions;
            }
            if (listener == null) {
                MediaLog.e(TAG, "listener == null");
                return;
            }
            mService.submit(new ImageLoaderTask.ImageLoaderTaskImple(uri, options, listener));
        }

    }
}
