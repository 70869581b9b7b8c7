/*
 * Uploads a recorded video and its cover picture through FileUploadMgr and reports progress to an
 * IUploadListener on the main thread. upload hops to the handler of a TBAVThread worker, builds
 * one UploadFileInfo per file and starts the cover upload. Only the cover's success callback
 * starts the video upload, so a cover error means the video is never sent. uploadFile hands each
 * task from the worker to the main looper before addTask, and forwarded callbacks are posted to
 * that same main-thread Handler. destroy removes both tasks, quits the worker and clears
 * mUIHandler; after that, upload returns at once and pending callbacks are dropped.
 */
package com.im.av.logic.manage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.im.Config;
import com.im.av.common.IUploadListener;
import com.taobao.av.common.TBAVThread;

import mtopsdk.mtop.upload.FileUploadBaseListener;
import mtopsdk.mtop.upload.FileUploadMgr;
import mtopsdk.mtop.upload.domain.UploadFileInfo;

/**
 * 上传统一管理
 */
public class IMSTAVMtopUploadManager implements Handler.Callback {

    private static final String TAG = "UploadManager";

    /**
     * Both file kinds use the same biz code string; genUploadFileInfo picks the constant by type.
     */
    public static final String MTOP_VIDEO_BIZ_CODE = "wantu_wangwang";
    public static final String MTOP_IMAGE_BIZ_CODE = "wantu_wangwang";

    public static final int UPLOAD_VIDEO = 100;
    public static final int UPLOAD_IMAGE = 101;

    /**
     * Type values accepted by genUploadFileInfo; any other value leaves the biz code unset.
     */
    public static final int VIDEO_TYPE = 0;
    public static final int IMAGE_TYPE = 1;

    /**
     * Worker thread that runs upload's setup and the first hop of uploadFile; it is created with
     * this class as its Handler.Callback.
     */
    private TBAVThread mHanderThread;

    /**
     * Main-thread handler for addTask calls and listener callbacks. destroy sets it to null, and
     * each post site checks it first, so late callbacks are dropped rather than failing.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Infos of the latest upload, kept so cancelUpload can remove both tasks; a second upload
     * overwrites them.
     */
    private UploadFileInfo mVideoInfo;
    private UploadFileInfo mCoverInfo;
    private boolean mCanceled;

    private IMSTAVMtopUploadManager() {
        mHanderThread = new TBAVThread("imstavrecorder", this);
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object; the
     * constructor is private, so getInstance is the only place an instance is made.
     */
    public static volatile IMSTAVMtopUploadManager mInstance = null;

    public static IMSTAVMtopUploadManager getInstance() {
        if (mInstance == null) {
            synchronized (IMSTAVMtopUploadManager.class) {
                if (mInstance == null) {
                    mInstance = new IMSTAVMtopUploadManager();
                }
            }
        }
        return mInstance;
    }




    /**
     * Posts to the worker, which posts again to the main looper, so addTask runs on the main
     * thread after any work already queued on the worker. If the worker is missing, or mUIHandler
     * was cleared by the time the worker runs, the task is skipped without a callback.
     */
    private void uploadFile(final UploadFileInfo fileInfo, final FileUploadBaseListener listener) {
        if (mHanderThread == null) {
            if (Config.isDebug()) {
                Log.d("UploadManager@sv", "mHanderThread null ");
            }
            return;
        }
        mHanderThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mUIHandler == null) {
                    if (Config.isDebug()) {
                        Log.d("UploadManager@sv", "mUIHandler null ");
                    }
                    return;
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileUploadMgr.getInstance().addTask(fileInfo, listener);
                    }
                });
            }
        });
    }

    /**
     * Removes whatever tasks the latest upload registered, asking FileUploadMgr to remove them
     * even if they already finished.
     */
    private void cancelUpload() {
        mCanceled = true;
        FileUploadMgr.getInstance().removeTask(mVideoInfo);
        FileUploadMgr.getInstance().removeTask(mCoverInfo);
    }

    private UploadFileInfo genUploadFileInfo(int type, String filePath) {
        UploadFileInfo fileInfo = new UploadFileInfo();
        fileInfo.setFilePath(filePath);
        if (type == VIDEO_TYPE) {
            if (Config.isDebug()) {
                Log.d("UploadManager@sv", "using video bizcode:" + MTOP_VIDEO_BIZ_CODE);
            }
            fileInfo.setBizCode(MTOP_VIDEO_BIZ_CODE);
        } else if (type == IMAGE_TYPE) {
            if (Config.isDebug()) {
                Log.d("UploadManager@sv", "using image bizcode:" + MTOP_IMAGE_BIZ_CODE);
            }
            fileInfo.setBizCode(MTOP_IMAGE_BIZ_CODE);
        }
        return fileInfo;
    }


    /**
     * 上传
     */
    public void upload(final String tempVideoPath, final String tempFramePicPath, final IUploadListener mUploadListener) {
        // Returns with no callback once destroy has run, since mUIHandler is then null.
        if (mUIHandler == null || mHanderThread == null) {
            if (Config.isDebug()) {
                Log.d("UploadManager@sv", "mUIHandler null or mHanderThread null");
            }
            return;
        }
        mHanderThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // mCoverInfo and mVideoInfo are written here on the worker thread and read by
                // cancelUpload on the thread that calls destroy.
                mCoverInfo = genUploadFileInfo(IMAGE_TYPE, tempFramePicPath);
                // Captured as a final local so the nested cover callback uploads this call's video
                // even if a later upload replaces mVideoInfo.
                final UploadFileInfo videoInfo = genUploadFileInfo(VIDEO_TYPE, tempVideoPath);
                mVideoInfo = videoInfo;
                // 上传封面
                uploadFile(mCoverInfo, new FileUploadBaseListener() {
                    @Override
                    public void onStart() {
                        // Each FileUploadMgr callback is re-posted to the main thread and
                        // forwarded only when the listener is non-null; with a null listener the
                        // uploads still run, just unreported.
                        if (mUIHandler != null) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUploadListener != null) {
                                        mUploadListener.onCoverUploadStart();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(final int progress) {
                        if (mUIHandler != null) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUploadListener != null) {
                                        mUploadListener.onCoverUploadProgress(progress);
                                    }
                                }
                            });
                        }
                    }

                    // Cover success is posted to the main thread before the video task is queued,
                    // so onCoverUploadSuccess reaches the main queue ahead of anything from the
                    // video upload.
                    @Override
                    public void onFinish(final UploadFileInfo uploadFileInfo, final String result) {
                        // Like every other listener callback, this one is posted to the main thread.
                        if (mUIHandler != null) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUploadListener != null) {
                                        mUploadListener.onCoverUploadSuccess(uploadFileInfo, result);
                                    }
                                }
                            });
                        }

                        // 上传视频
                        uploadFile(videoInfo, new FileUploadBaseListener() {
                            @Override
                            public void onStart() {
                                if (mUIHandler != null) {
                                    mUIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mUploadListener != null) {
                                                mUploadListener.onVideoUploadStart();

                                            }

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(final int progress) {
                                if (mUIHandler != null) {
                                    mUIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mUploadListener != null) {
                                                mUploadListener.onVideoUploadProgress(progress);

                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFinish(final UploadFileInfo uploadFileInfo, final String result) {
                                if (mUIHandler != null) {
                                    mUIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mUploadListener != null) {
                                                mUploadListener.onVideoUploadSuccess(uploadFileInfo, result);
                                            }
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onError(final String code, final String message, final String detail) {
                                if (mUIHandler != null) {
                                    mUIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mUploadListener != null) {
                                                mUploadListener.onVideoUploadError(code, message, detail);
                                            }
                                        }
                                    });
                                }

                            }

                            // These one-argument onFinish and two-argument onError overloads are
                            // empty, so events arriving through them never reach the listener;
                            // only onFinish with an UploadFileInfo and onError with a detail are
                            // forwarded.
                            @Override
                            public void onFinish(String result) {
                            }

                            @Override
                            public void onError(String code, String message) {
                            }
                        });
                    }

                    // A cover failure is reported and ends the chain: the video upload is never
                    // queued.
                    @Override
                    public void onError(final String code, final String message, final String detail) {
                        if (mUIHandler != null) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUploadListener != null) {
                                        mUploadListener.onCoverUploadError(code, message, detail);
                                    }
                                }
                            });
                        }
                    }

                    // Empty like the video's overloads, so a cover result or error delivered
                    // through these forms is not forwarded and does not start the video.
                    @Override
                    public void onFinish(String result) {
                    }

                    @Override
                    public void onError(String code, String message) {
                    }

                });
            }
        });


    }


    /**
     * No message types are handled; returning false lets the worker's Handler go on to its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

        }
        return false;
    }

    /**
     * Tasks are removed first, then the worker quits, then mUIHandler is cleared, so callbacks
     * still arriving from FileUploadMgr find it null and are dropped.
     */
    public void destroy() {
        cancelUpload();
        if (mHanderThread != null) {
            mHanderThread.quit();
        }
        mUIHandler = null;
    }
}
