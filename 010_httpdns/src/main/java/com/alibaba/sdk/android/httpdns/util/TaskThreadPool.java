/*
 * Queues resolution tasks onto one shared single-thread executor and decides, once for the
 * singleton, whether pending query tasks should be cleared. The lazily built singleton owns the
 * executor; addTaskToPool wraps each type in a TaskThread, and isClearQueryTask reads the cache,
 * the executor's active count and the failure limit.
 */
package com.alibaba.sdk.android.httpdns.util;

import com.alibaba.sdk.android.httpdns.cache.HttpDnsCacheTable;
import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.httpdns.config.ThreadType;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskThreadPool {
    public final int queueDeep = 10;
    public final int corePoolSize = 1;
    public final int maximumPoolSize = 1;

    public AtomicBoolean isClearQueryTaskOnCreate = new AtomicBoolean(false);

    /**
     * One worker and a 10-slot queue; DiscardPolicy drops extra tasks without any error, e.g. with
     * one task running and ten queued, a further submit is silently lost.
     */
    private ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
            60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueDeep),
            new ThreadPoolExecutor.DiscardPolicy());

    private static class Singleton {
        static TaskThreadPool instance = new TaskThreadPool();
    }

    public static TaskThreadPool getInstance() {
        return TaskThreadPool.Singleton.instance;
    }

    private TaskThreadPool() {

    }

    public synchronized void addTaskToPool(ThreadType type) {
        if (pool != null) {
            TaskThread task = new TaskThread(type);
            pool.execute(task);
        }
    }

    /**
     * 判断是否可以清除任务时，有个时间前后的判断问题
     *
     * 1. 线程池中有任务去执行，但所有任务还未执行完，hostedNumber = 0,此时要不要去更新任务；(任务去重)
     * 2. 线程池中有任务去执行，但所有任务还未执行完，hostedNumber = 1,此时是否要去更新任务。(队列)
     * 3. 线程池中无任务，hostedNumber = 1,此时更新任务   ★★★
     *
     * 解法：加逻辑，清除query任务，只清除一次，第一次时清除了query任务，后续不再清除
     */
    public synchronized boolean isClearQueryTask(){
        // Once the flag is set this returns false on every later call, so clearing is allowed at
        // most one time.
        if(isClearQueryTaskOnCreate.get()){
            return false;
        }else{
            if(HttpDnsCacheTable.getInstance().queryHostNumber() > 0
                    && pool.getActiveCount() == 0
                    && !HttpDnsArgs.getInstance().isExceedMaxFailureTime()){
                // 满足清除任务条件，第一次也是需要清除query任务，但设置后不再清除任务
                isClearQueryTaskOnCreate.set(true);
                return true;
            }else{
                return false;
            }
        }
    }
}
