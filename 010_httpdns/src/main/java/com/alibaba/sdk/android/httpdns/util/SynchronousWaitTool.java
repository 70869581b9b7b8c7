/*
 * Blocks a caller until the cache holds an unexpired result for a host or a limit is reached;
 * notifyAllWaitThread wakes every waiter, and each waiter then rereads the cache. Both methods
 * lock the class monitor, and wait releases it, so notify can run while threads are waiting.
 */
package com.alibaba.sdk.android.httpdns.util;

import com.alibaba.sdk.android.httpdns.HttpDnsOrigin;
import com.alibaba.sdk.android.httpdns.cache.HttpDnsCacheTable;
import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;

/**
 * android 同步等待
 */
public class SynchronousWaitTool {
    public static final long maxWaitTimeCostMs = 10 * 1000;
    public static final long maxWaitTimes = 10;

    public synchronized static boolean waitResultByHost(String host) {
        int waitTime=0;
        // The deadline is fixed once, so total waiting stays under 10 s across all wake-ups; every
        // wake-up, relevant or not, counts toward the limit of 10.
        long endTime = System.currentTimeMillis() + maxWaitTimeCostMs;
        long waitTimeL = maxWaitTimeCostMs;
        try {
            while (waitTime<maxWaitTimes &&waitTimeL > 0 && !HttpDnsArgs.getInstance().isExceedMaxFailureTime()) {
                SynchronousWaitTool.class.wait(waitTimeL);
                HttpDnsOrigin retOrigin = HttpDnsCacheTable.getInstance().getHttpDnsOrigin(host);

                // getTTL is compared with the clock, so it holds an absolute expiry time rather
                // than a duration.
                if(retOrigin != null && retOrigin.getTTL() > System.currentTimeMillis()){
                    // 更新到解析结果，先于wait return
                    HttpDnsLog.Logd("httpdns", "waitResultByHost : " + host +" ,response.");
                    return true;
                }else{
                    waitTimeL = endTime - System.currentTimeMillis();
                    waitTime++;
                    if(waitTimeL > 0) {
                        //1. 时间未到且结果未返回，则继续等待；
                        HttpDnsLog.Logd("httpdns", "waitResultByHost : " + host +" ,no response, continue wait");
                    }
                }// 等待

            }
        } catch (InterruptedException e) {
            HttpDnsLog.printStackTrace(e);
        }
        HttpDnsLog.Logd("httpdns", "waitResultByHost : " + host +" ,no response.");
        return false;
    }

    /**
     * 解析结果返回，唤醒同步阻塞系统线程
     */
    public synchronized static void notifyAllWaitThread() {
        SynchronousWaitTool.class.notifyAll();
    }
}
