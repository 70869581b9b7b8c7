package com.alibaba.sdk.android.media.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools of the uploader, the image loader and the sid signer: a fixed size, their threads
 * at the given priority.
 */
public final class ExecutorFactory {

    public static ExecutorService createExecutor(int poolSize, final int priority) {
        return Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "media-" + count.incrementAndGet());
                thread.setPriority(Math.min(Math.max(Thread.MIN_PRIORITY, priority), Thread.MAX_PRIORITY));
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
