/*
 * Holds what all upload tasks share: an executor that runs their work, the application context, a
 * map from id to task, a disk cache for resume records and an optional token generator. Building
 * an engine also loads stored tokens through SidTokenManager.init.
 */
package com.alibaba.sdk.android.media.upload;

import android.content.Context;

import com.alibaba.sdk.android.media.core.Config;
import com.alibaba.sdk.android.media.utils.Cache;
import com.alibaba.sdk.android.media.utils.ExecutorFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class UploadEngine {
    public final ExecutorService mService;
    public final Context mContext;
    public final HashMap<String, UploadTaskImpl> mTasks;
    public final Cache<byte[]> mCache;

    public TokenGenerator mTokenGenerator;

    public UploadEngine(Builder builder) {
        mContext = builder.mContext;
        mService = builder.mService;
        mTasks = new HashMap<String, UploadTaskImpl>();
        // The cache directory name is lowercased with the default locale, giving "mediaservice".
        mCache = new Cache.DiskBasedCache(mContext, "MediaService".toLowerCase(Locale.getDefault()));
        mTokenGenerator = builder.mTokenGenerator;
        SidTokenManager.init(mContext);
    }

    public void submit(Runnable runnable) {
        mService.submit(runnable);
    }

    public static class Builder {
        private Context mContext;
        private int mThreadPoolSize = Config.UPLOAD_THREAD_POOL_SIZE;
        private int mThreadPriority = Config.UPLOAD_THREAD_PRIORITY;
        private ExecutorService mService;
        private TokenGenerator mTokenGenerator;

        public Builder(Context context, TokenGenerator tokenGenerator) {
            // Keeping the application context stops the engine from holding on to a shorter-lived
            // context passed in by the caller.
            mContext = context.getApplicationContext();
            mTokenGenerator = tokenGenerator;
        }

        public UploadEngine build() {
            initEmptyFieldsWithDefaultValues();
            return new UploadEngine(this);
        }

        public Builder threadPoolSize(int threadPoolSize) {
            mThreadPoolSize = threadPoolSize;
            return this;
        }

        public Builder threadPriority(int threadPriority) {
            // Clamped to 1..10: 0 becomes 1 and 15 becomes 10.
            mThreadPriority = Math.min(Math.max(1, threadPriority), 10);
            return this;
        }

        private void initEmptyFieldsWithDefaultValues() {
            // The executor is created from the pool size and priority in effect when build runs,
            // so threadPoolSize and threadPriority must be called before build.
            if (mService == null) {
                mService = ExecutorFactory.createExecutor(mThreadPoolSize, mThreadPriority);
            }
        }
    }
}
