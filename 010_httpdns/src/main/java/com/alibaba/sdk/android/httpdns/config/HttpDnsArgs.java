/*
 * Holds process-wide resolver limits and a failure counter, shared through one lazily built
 * instance. failCountInc is called on 403 and 400 replies and on unparsable answers.
 * isExceedMaxFailureTime reports true once 18 failures accumulate, and isConnectByHost switches
 * server addressing from IP to hostname at 14. The counter and serverErrorTimes are reset together
 * by setFailCountZero. That happens either when an hour has passed since the first failure,
 * checked lazily inside isExceedMaxFailureTime, or when the network changes.
 */
package com.alibaba.sdk.android.httpdns.config;

import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HttpDnsArgs {
    /**
     * 最大失败尝试次数
     */
    public final int maxnumTryTime = 18;
    /**
     * 本地缓存文件携带的最大消息体
     */
    public final int maxNumUrlStoreFile = 15;
    /**
     * 最大排序域名个数
     */
    public final int maxNumUrlDeal = 50;
    /**
     * 每次最大网络请求域名个数
     */
    public final int maxNumUrlSendPerTime = 5;
    /**
     * Both timeouts are in milliseconds and are applied as the connect and read timeouts in
     * HttpTools.httpGet.
     */
    private final int httpDnsTimeout = 12000;
    private final int httpDnsConnTimeout = 12000;
    /**
     * sdk版本号
     */
    public final static String sdkVersion = "1.0.2";
    /**
     * failCount上升 失败尝试判定的起始时间
     */
    public AtomicLong firstIncFailCountTime;
    /**
     * 清除failcount的时间, 一小时
     */
    public final static long clearFailCountTime = 1000 * 60 * 60;

    /**
     * 清除空表的间隔
     */
    public static long clearEmptyTableTime = 1000 * 60 * 60;

    /**
     * 默认打开文件缓存策略
     */
    public AtomicBoolean isLocalFileCache;

    /**
     * 外部文件最小过期时间
     */
    public final static long fileResultTimeout = 48 * 60 * 60 * 1000;

    /**
     * 可用内存存活时间
     */
    public final static long cacheResultTimeoutAvailable = 10 * 60 * 1000;

    /**
     * 服务器尝试次数上限
     */
    public final static long serverErrorMaxTimes = 15;

    /**
     * 服务端有错误的次数
     */
    public static AtomicLong serverErrorTimes = new AtomicLong(0);

    /**
     * The holder class defers construction until getInstance first touches it, and class
     * initialization guarantees it runs once.
     */
    private static class Singleton {
        static HttpDnsArgs instance = new HttpDnsArgs();
    }

    public static HttpDnsArgs getInstance() {
        return Singleton.instance;
    }

    /**
     * The failure window starts at construction time, so an hourly clear can happen an hour after
     * startup even with no failures.
     */
    private HttpDnsArgs() {
        domainTimeoutFlags = new AtomicBoolean(false);
        failCount = new AtomicInteger(0);
        firstIncFailCountTime = new AtomicLong(System.currentTimeMillis());
        isLocalFileCache = new AtomicBoolean(true);
    }


    public int getHttpDnsRequestTimeout() {
        return httpDnsTimeout;
    }


    public int getHttpDnsConnectionTimeout() {
        return httpDnsConnTimeout;
    }

    public AtomicBoolean domainTimeoutFlags;
    // 失败尝试次数
    private AtomicInteger failCount;

    /**
     * failCount自增
     */
    public void failCountInc() {
        // getAndIncrement returns the old value, so only the 0 to 1 step restarts the window;
        // failures at 0 and 50 minutes are cleared after 60 minutes, not after 110.
        if (failCount.getAndIncrement() == 0) {
            firstIncFailCountTime.set(System.currentTimeMillis());
        }
    }

    /**
     * 得到failCount
     */
    public long getFailCount() {
        return failCount.get();
    }

    /**
     * 设failCount置为0
     */
    public void setFailCountZero() {
        // The static server-error tally is cleared together with the counter, so a reset restarts
        // both limits.
        serverErrorTimes.set(0L);
        failCount.set(0);
        firstIncFailCountTime.set(System.currentTimeMillis());
    }

    /**
     * 是否超过最大限制
     */
    public boolean isExceedMaxFailureTime() {
        boolean flags = false;
        // Expiry is checked first, so a count older than an hour is zeroed before the comparison
        // and no longer blocks queries.
        clearFailCount();
        if (failCount.get() >= maxnumTryTime) {
            flags = true;
        }
        if (flags) {
            HttpDnsLog.Logd("httpdns", "canHttpDnsQuery fail:" + failCount +
                    " " + maxnumTryTime);
        }
        return flags;
    }

    // 失败次数较多时改用域名而不是IP连接服务器
    public boolean isConnectByHost() {
        // With a limit of 18 this becomes true at 14 failures, four before queries are refused.
        return failCount.get() >= (maxnumTryTime - 4);
    }


    // 一定时间内清除failCount
    public boolean clearFailCount() {
        // The comparison is strict, so at exactly one hour the count survives.
        if (firstIncFailCountTime.get() + clearFailCountTime <
                System.currentTimeMillis()) {
            setFailCountZero();
            HttpDnsLog.Logd("httpdns", "clear failCount");
            return true;
        }
        return false;
    }

}
