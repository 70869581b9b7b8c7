package com.alibaba.sdk.android.media.core;

import android.content.Context;

import com.alibaba.sdk.android.media.utils.ExecutorFactory;

import java.util.concurrent.ExecutorService;

/**
 * What the media SDK runs with: the app's context, the app key from the security SDK and the
 * executor that signs the next sid ahead. init fills it through InitMediaTask.
 */
public final class MediaContext {

    public static volatile Context context;
    public static volatile String appKey;
    public static final ExecutorService executorService = ExecutorFactory.createExecutor(1, Thread.NORM_PRIORITY);

    private MediaContext() {
    }

    /** Runs InitMediaTask on the calling thread; callback (may be null) hears how it went. */
    public static void init(Context ctx, InitMediaCallback callback) {
        context = ctx == null ? null : ctx.getApplicationContext();
        new InitMediaTask(callback).run();
    }
}
