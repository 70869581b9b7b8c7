/*
 * Declares the public upload API and its singleton implementation. Each upload call creates one
 * UploadTaskImpl on a shared UploadEngine, starts it with startUpload and returns the task id.
 * init must run first with a non-null context; until then validUpload reports failure through the
 * listener and no task is made. Pause, cancel and resume look tasks up by id in the engine's task
 * map, and resume builds a new task from the id when none is in memory. The upload_mini variants
 * leave out the namespace and pass a caller-supplied token to the task instead.
 */
package com.alibaba.sdk.android.media.upload;

import android.content.Context;

import com.alibaba.sdk.android.media.utils.MediaLog;

import java.io.File;

/**
 * upload interface
 */
public interface Upload {

    /**
     * upload file
     *
     * @param file      file
     * @param namespace namespace
     * @param listener  callback
     * @return upload task id
     */
    String upload(File file, String namespace, UploadListener listener);

    /**
     * upload file
     *
     * @param file          file
     * @param namespace     namespace
     * @param uploadOptions upload options
     * @param listener      callback
     * @return upload task id
     */
    String upload(File file, String namespace, UploadOptions uploadOptions, UploadListener listener);

    /**
     * byte array to upload.
     *
     * @param data          byte array to upload
     * @param fileName      file name
     * @param namespace     namespace
     * @param uploadOptions upload options
     * @param listener      callback
     * @return upload task id
     */
    String upload(byte[] data, String fileName, String namespace, UploadOptions uploadOptions, UploadListener listener);

    /**
     * Pause upload task.
     */
    boolean pauseUpload(String taskId);

    /**
     * Resume upload task.
     *
     * @param uploadTaskId  upload task id
     * @param uploadListener upload callback
     */
    void resumeUpload(String uploadTaskId, UploadListener uploadListener);

    /**
     * Cancel upload task
     */
    boolean cancelUpload(String taskId);

    /**
     * Singleton entry point. getInstance alone leaves mEngine null, so one of the init methods is
     * needed before uploads can succeed.
     */
    final class UploadImpl implements Upload {

        /**
         * Ordinal order matters because valueOf(int) maps integers directly onto it.
         */
        public enum UploadState {
            FAIL, SUCCESS, CANCEL, UPLOADING, PAUSE;

            /**
             * Example: 1 gives SUCCESS and 4 gives PAUSE, while -1 or 5 fall outside 0..4 and give
             * null rather than throwing.
             */
            public static UploadState valueOf(int ordinal) {
                if (ordinal < 0 || ordinal >= values().length) {
                    return null;
                }
                return values()[ordinal];
            }
        }

        private static final String TAG = "UploadImpl";
        private UploadEngine mEngine;
        /**
         * volatile makes the double-checked creation in getInstance publish a fully built instance
         * to other threads.
         */
        private volatile static UploadImpl mImpl;

        public static UploadImpl getInstance() {
            if (mImpl == null) {
                synchronized (UploadImpl.class) {
                    if (mImpl == null) {
                        mImpl = new UploadImpl();
                    }
                }
            }
            return mImpl;
        }

        public static void init(final Context context) {
            init(context, null);
        }

        /**
         * The engine is built only on the first successful call. Later calls cannot replace it;
         * they only fill in a token generator if the engine has none. A null context is logged and
         * ignored.
         */
        public static void init(final Context context, TokenGenerator tokenGenerator) {
            if (context == null) {
                MediaLog.e(TAG, " context can not be initialized with null");
                return;
            }
            getInstance();
            synchronized (UploadImpl.class) {
                if (null == mImpl.mEngine) {
                    mImpl.mEngine = new UploadEngine.Builder(context, tokenGenerator).build();
                }
                if (null == mImpl.mEngine.mTokenGenerator && null != tokenGenerator) {
                    mImpl.mEngine.mTokenGenerator = tokenGenerator;
                }
            }
        }

        /**
         * A null options object is replaced by UploadOptions.createSimple before the task is
         * built.
         */
        @Override
        public String upload(byte[] data, String fileName, String namespace, UploadOptions uploadOptions, UploadListener listener) {
            if (uploadOptions == null) {
                uploadOptions = UploadOptions.createSimple();
            }
            if (!validUpload(listener)) {
                return null;
            }
            // The trailing null is the token argument, which only upload_mini supplies.
            UploadTaskImpl task = new UploadTaskImpl(namespace, mEngine, data, fileName, uploadOptions, listener, null);
            task.startUpload();
            return task.getUploadTaskId();

        }

        @Override
        public String upload(File file, String namespace, UploadListener listener) {
            return upload(file, namespace, null, listener);
        }

        @Override
        public String upload(File file, String namespace, UploadOptions uploadOptions, UploadListener listener) {
            if (uploadOptions == null) {
                uploadOptions = UploadOptions.createSimple();
            }
            if (!validUpload(listener)) {
                return null;
            }
            UploadTaskImpl task = new UploadTaskImpl(namespace, mEngine, file, uploadOptions, listener, null);
            task.startUpload();
            return task.getUploadTaskId();
        }

        /**
         * Same flow as upload, but with a null namespace and the given token. Here options are
         * defaulted only after validation, which does not change the result.
         */
        public String upload_mini(File file, UploadOptions uploadOptions, UploadListener listener, String token) {
            if (validUpload(listener)) {
                if (uploadOptions == null) {
                    uploadOptions = UploadOptions.createSimple();
                }
                UploadTaskImpl task = new UploadTaskImpl(null, mEngine, file, uploadOptions, listener, token);
                task.startUpload();
                return task.getUploadTaskId();
            }
            return null;
        }

        public String upload_mini(byte[] data, String fileName, UploadOptions uploadOptions, UploadListener listener, String token) {
            if (validUpload(listener)) {
                if (uploadOptions == null) {
                    uploadOptions = UploadOptions.createSimple();
                }
                UploadTaskImpl task = new UploadTaskImpl(null, mEngine, data, fileName, uploadOptions, listener, token);
                task.startUpload();
                return task.getUploadTaskId();
            }
            return null;
        }

        /**
         * A null listener is only logged, since there is nothing to notify. A missing engine is
         * reported to the listener with a null task id.
         */
        private boolean validUpload(UploadListener listener) {
            if (listener == null) {
                MediaLog.e(TAG, "listener == null");
                return false;
            }
            if (null == mEngine) {
                listener.onUploadFailed(null, new UploadFailReason(
                        "upload must be init with UploadEngine before using"));
                MediaLog.e(TAG, "upload must be init with UploadEngine before using");
                return false;
            }
            return true;
        }

        /**
         * Returns null before init, so pause, cancel and resume on an uninitialised instance find
         * no task.
         */
        private UploadTaskImpl getTask(String taskId) {
            return mEngine == null ? null : mEngine.mTasks.get(taskId);
        }

        @Override
        public boolean cancelUpload(String taskId) {
            UploadTaskImpl task = getTask(taskId);
            if (task != null) {
                // The task's own result is returned, so false can mean the task refused the cancel
                // as well as that no task matched.
                return task.onUploadCancelled();
            } else {
                MediaLog.e(TAG, "cancelUpload   task == null");
            }
            return false;
        }

        @Override
        public boolean pauseUpload(String taskId) {
            UploadTaskImpl task = getTask(taskId);
            if (task != null) {
                return task.onUploadPause();
            } else {
                MediaLog.e(TAG, "pauseUpload   task == null");
            }
            return false;
        }

        @Override
        public void resumeUpload(String taskId, UploadListener uploadListener) {
            UploadTaskImpl task = getTask(taskId);
            // A running task keeps its old listener when the new one is null.
            if (task != null && uploadListener != null) {
                task.mListener = uploadListener;
            }
            // A task missing from memory is recreated from its id alone, which requires both a
            // listener and an engine.
            if (task == null) {
                if (!validUpload(uploadListener)) {
                    return;
                }
                task = new UploadTaskImpl(taskId, mEngine, uploadListener, null);
            }
            // Found and recreated tasks both go through the same resume call.
            task.onUploadResume();
        }

        public UploadEngine getEngine() {
            return mEngine;
        }

    }

}
