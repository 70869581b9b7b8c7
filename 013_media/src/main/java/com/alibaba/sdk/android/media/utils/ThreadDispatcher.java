package com.alibaba.sdk.android.media.utils;

import java.util.concurrent.BlockingQueue;

/**
 * A thread that runs the tasks of a queue one after another, for as long as the process lives.
 */
public final class ThreadDispatcher extends Thread {

    private final BlockingQueue<Runnable> queue;

    public ThreadDispatcher(BlockingQueue<Runnable> queue) {
        super("media-dispatcher");
        this.queue = queue;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                queue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                MediaLog.printStack(t);
            }
        }
    }
}
