package com.alibaba.sdk.android.media.core;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What the media SDK runs with: the app's context, the app key from the security SDK and the
 * executor that signs the next sid ahead. init fills it through InitMediaTask.
 */
public final class MediaContext {

    public static volatile Context context;
    public static volatile String appKey;
    public static final ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "media-sid");
            thread.setDaemon(true);
            return thread;
        }
    });

    private MediaContext() {
    }

    /** Runs InitMediaTask on the calling thread; callback (may be null) hears how it went. */
    public static void init(Context ctx, InitMediaCallback callback) {
        context = ctx == null ? null : ctx.getApplicationContext();
        new InitMediaTask(callback).run();
    }
}
