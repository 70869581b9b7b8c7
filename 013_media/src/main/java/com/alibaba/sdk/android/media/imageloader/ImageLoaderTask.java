/*
 * Runs one image download on a pool thread and reports the outcome on the main thread. run first
 * rejects a blank URI or an offline device. performRequest then issues a GET and turns the
 * response into an ImageInfo for status 200, an OssError parsed from the error body, or a
 * FailReason. startLoading routes that result to the matching listener callback through
 * MainThreadDelivery, handing over the task itself, from which the listener reads the URI, tag and
 * ImageInfo.
 */
package com.alibaba.sdk.android.media.imageloader;

import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.StringUtils;

public interface ImageLoaderTask {
    String getUri();

    Object getTag();

    ImageInfo getImageInfo();

    final class ImageLoaderTaskImple implements ImageLoaderTask, Runnable {
        final String mUri;
        final LoaderOptions mLoaderOptions;
        final LoadingListener mListener;
        /**
         * Set only on success, just before the callback is posted; it stays null for failed tasks.
         */
        private ImageInfo mImageInfo;

        static final String TAG = "ImageLoaderTaskImple";

        ImageLoaderTaskImple(String uri, LoaderOptions options, LoadingListener listener) {
            mUri = uri;
            mLoaderOptions = options;
            mListener = listener;
        }

        @Override
        public void run() {
            if (!checkTask()) return;
            startLoading();
        }

        /**
         * Checks run in order, so a blank URI is reported even when the device is offline. Any
         * failure is sent to the listener and stops the task before a request is made.
         */
        private boolean checkTask() {
            String errorMsg = null;
            if (StringUtils.isBlank(mUri)) {
                errorMsg = "uri is blank";
            } else if (!NetUtils.isConnection()) {
                errorMsg = " network is not connected";
            }
            if (StringUtils.isBlank(errorMsg)) {
                return true;
            } else {
                onLoadingFailed(errorMsg);
                return false;
            }
        }

        private void startLoading() {
            Object result = performRequest();
            // Anything that is not an ImageInfo, such as a FailReason or an OssError, goes to the
            // failure callback as its string form.
            if (result instanceof ImageInfo) {
                onLoadingComplete((ImageInfo) result);
            } else {
                onLoadingFailed(result);
            }
        }

        private Object performRequest() {
            Object result = null;
            try {
                MediaLog.i(TAG, "start performRequest");
                NetworkResponse response = HttpUtils.get(mUri);
                // Only exactly 200 counts as success; every other code, including other 2xx codes,
                // takes the failure path.
                if (200 == response.statusCode) {
                    result = new ImageInfo(response);
                } else {
                    String bodyReason = response.getStrBody();
                    // The FailReason holding the code and raw body is the fallback. It is replaced
                    // only when the body parses to an OssError, and parse exceptions are
                    // swallowed, so a body that is not XML still yields the FailReason.
                    result = new FailReason(response.statusCode, bodyReason);
                    try {
                        OssError error = OssErrorXmlParse.parse(bodyReason);
                        if (error != null)
                            result = error;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // Any exception from the request becomes a FailReason carrying only the exception
                // message.
                MediaLog.e(TAG, "performRequest  error:" + e.getMessage());
                result = new FailReason(e.getMessage());
                MediaLog.printStack(e);
            }
            return result;
        }

        private void onLoadingComplete(final ImageInfo imageInfo) {
            MediaLog.i(TAG, "onLoadingComplete");
            // Stored before posting so that getImageInfo already returns it when the listener runs
            // on the main thread.
            mImageInfo = imageInfo;
            MainThreadDelivery.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onLoadingComplete(ImageLoaderTaskImple.this);
                }
            });
        }

        public void onLoadingFailed(Object error) {
            // The listener receives the error's string form; a null error is passed on as null.
            final String result = error != null ? error.toString() : null;
            MediaLog.e(TAG, "onLoadingFailed  error:" + result + " url:" + mUri);
            MainThreadDelivery.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onLoadingFailed(ImageLoaderTaskImple.this, result);
                }
            });
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Override
        public Object getTag() {
            // Reads the tag from the options given at construction.
            return mLoaderOptions.mTag;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this.mImageInfo;
        }
    }
}
