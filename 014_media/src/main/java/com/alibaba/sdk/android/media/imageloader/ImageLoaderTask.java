/*
 * Runs one image download on a worker thread and reports the outcome to a LoadingListener on the
 * main thread. run first rejects blank URIs and offline devices, then performRequest issues an
 * HTTP GET and returns an untyped result: an ImageInfo on status 200, otherwise a FailReason or a
 * parsed OssError. startLoading routes that result to onLoadingComplete or onLoadingFailed, and
 * each of these posts the listener call through MainThreadDelivery.
 */
package com.alibaba.sdk.android.media.imageloader;

import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.net.HttpURLConnection;

public interface ImageLoaderTask {
	String getUri();
	Object getTag();
	ImageInfo getImageInfo();

	 final class ImageLoaderTaskImple implements ImageLoaderTask,
            Runnable {
        final LoadingListener mListener;
        final LoaderOptions mLoaderOptions;
        final String mUri;
        /**
         * Set on the worker thread when a 200 response arrives and read back through getImageInfo;
         * it stays null on failure.
         */
        private ImageInfo mImageInfo;
        static final String TAG = "ImageLoaderTaskImple";

        ImageLoaderTaskImple(String uri, LoaderOptions options,
                             LoadingListener displayListener) {
            this.mUri = uri;
            this.mLoaderOptions = options;
            this.mListener = displayListener;
        }

        @Override
        public final void run() {
            if (!checkTask()) {
                return;
            }
            startLoading();

        }

        /**
         * Returns true when neither check produced a message; otherwise the message is reported as
         * a failure and run stops before any request is made.
         */
        private boolean checkTask() {
            String msg = null;
            if (StringUtils.isBlank(mUri)) {
                msg = "uri is blank";
            } else if (!NetUtils.isConnection()) {
                msg = " network is not connected";
            }
			if (StringUtils.isBlank(msg)) {
                return true;
            }
            onLoadingFailed(msg);
            return false;
        }

        private void startLoading() {
            // Any result that is not an ImageInfo, whether a FailReason or an OssError, is handled
            // as a failure.
            Object result = performRequest();
            if (result instanceof ImageInfo) {
                onLoadingComplete((ImageInfo) result);
            } else {
                onLoadingFailed(result);
            }
        }

        private Object performRequest() {
            Object result;
            try {
                MediaLog.i(TAG, "start performRequest");
                NetworkResponse response = HttpUtils.get(mUri);
                // Only exactly 200 counts as success; other codes such as 206 or 304 take the
                // error path, with the body text as the message.
                if (HttpURLConnection.HTTP_OK == response.statusCode) {
                    result = new ImageInfo(response);
                } else {
                    String errMsg = response.getStrBody();
                    result = new FailReason(response.statusCode, errMsg);
                    try {
                        // An OssError parsed from an XML error body replaces the generic
                        // FailReason; if parsing throws, the trace is printed and the FailReason
                        // is kept.
                        OssError error = OssErrorXmlParse.parse(errMsg);
                        if (null != error) {
                            result = error;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
				// Exceptions from the request itself become a FailReason that carries only the
				// exception message.
				MediaLog.e(TAG, "performRequest  error:" + e.getMessage());
				result = new FailReason(e.getMessage());
				MediaLog.printStack(e);
            }
            return result;
        }

        private void onLoadingComplete(final ImageInfo imageInfo) {
            MediaLog.i(TAG, "onLoadingComplete");
            mImageInfo = imageInfo;
            // The checks below run on the main thread, after the worker has already returned.
            MainThreadDelivery.run(new Runnable() {
                @Override
                public void run() {
                    if (mListener == null) {
                        return;
                    }
                    if (imageInfo == null) {
                        onLoadingFailed("imageInfo == null");
                    } else if (StringUtils.isBlank(mUri) || imageInfo.getData() == null) {
                        onLoadingFailed("imageInfo is error");
                    } else {
                        mListener.onLoadingComplete(mUri, getTag(), imageInfo);
                    }
                }
            });

        }

        public final void onLoadingFailed(Object result) {
			
            // The failure is reduced to its toString text, so the listener receives a new
            // FailReason holding only this message, not the original status code or OssError
            // object.
            final String errMsg = result != null ? result.toString() : null;
			MediaLog.e(TAG, "onLoadingFailed  error:" + errMsg + " url:" + mUri );
            MainThreadDelivery.run(new Runnable() {
                @Override
                public void run() {
                    if (mListener == null) {
                        return;
                    }
                    mListener.onLoadingFailed(mUri, getTag(),
							new FailReason(errMsg));
                }
            });
        }

        @Override
        public final String getUri() {
            return mUri;
        }

        @Override
        public final Object getTag() {
            // When the task comes from ImageLoaderImple, the options here are never null, because
            // a null argument is replaced by the default options.
            return this.mLoaderOptions.mTag;
        }

        @Override
        public final ImageInfo getImageInfo() {
            return mImageInfo;
        }
    }
}
