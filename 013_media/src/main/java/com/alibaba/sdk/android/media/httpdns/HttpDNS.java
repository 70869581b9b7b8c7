/*
 * Resolves a host name to an IP address, first from a cache kept per network and otherwise by
 * handing a QueryHostTask to a pool of five threads. The calls must come in order: init stores the
 * context, setEnable(true) switches the service on, and only then does getInstance build the pool
 * and the HttpDnsCache on first use. While disabled, getInstance returns null and lookups return
 * null. Lookups also stop once HttpDNSPolicy counts too many failures, and callers report those
 * failures through callbackDownGrading.
 */
package com.alibaba.sdk.android.media.httpdns;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * httpdns 解析对外接口
 */
public class HttpDNS {
    private Context mContext;
    private ExecutorService pool;
    /**
     * Shared by all callers. getInstance and getIpByHost both read it, so turning it off stops
     * lookups at once.
     */
    private static boolean enable = false;
    private static HttpDNS INSTANCE = null;

    /**
     * 内部初始化httpdns
     *
     * @param context
     */
    private HttpDNS(Context context) {
        this.mContext = context;
    }

    /**
     * 外部初始化httpdns
     *
     * @param context
     */
    public static void init(Context context) {
        // Double-checked locking: the outer check skips the lock once an instance exists, and the
        // inner check stops two racing threads from both creating one. Only the first context
        // passed in is kept.
        if (null == INSTANCE) {
            synchronized (HttpDNS.class) {
                if (null == INSTANCE) {
                    INSTANCE = new HttpDNS(context);
                }
            }
        }
    }

    /**
     * 获取httpdns实例
     *
     * @return HttpDNS相关操作实例
     */
    public static HttpDNS getInstance() {
        // INSTANCE is dereferenced here, so init must have run before getInstance is called with
        // the service enabled.
        if (enable) {
            // The pool and the cache are created together under the class lock, once per pool.
            // HttpDnsCache.init replaces the cache singleton, so repeating this would discard
            // every cached entry.
            if (null == INSTANCE.pool) {
                synchronized (HttpDNS.class) {
                    if (null == INSTANCE.pool) {
                        // 创建http dns 线程池
                        INSTANCE.pool = Executors.newFixedThreadPool(5);
                        // 创建http dns 缓存
                        HttpDnsCache.init(INSTANCE.mContext);
                    }
                }
            }
            return INSTANCE;
        } else {
            return null;
        }
    }

    /**
     * 同步获取域名对应的ip地址
     *
     * @param hostname
     * @return hostname对应的ip地址
     */
    public String resolve(String hostname) throws Exception {
        // Blocks until the network query finishes when the cache misses.
        return getIpByHost(hostname, true);
    }

    /**
     * 异步获取域名对应的ip地址
     *
     * @param hostname
     * @return 缓存命中时返回hostname对应的ip地址, 否则返回null
     */
    public String asyncResolve(String hostname) throws Exception {
        // On a miss the query still runs in the background and QueryHostTask stores its result in
        // the cache, so a later call for the same host can hit.
        return getIpByHost(hostname, false);
    }

    /**
     * 获取域名对应的ip地址
     *
     * @param host
     * @param isSync true:同步获取; false:异步获取
     * @return host对应的ip地址
     */
    String getIpByHost(String host, boolean isSync) throws Exception {
        // 获取http dns ip
        String ip = null;
        // 判断http dns是否可用
        if (!isEnable()) {
            return null;
        }
        // 判断是否超过服务降级阈值
        if (HttpDNSPolicy.isNeedDownGrading()) {
            HttpDNSLogger.debug("[HttpDNS.getIpByHost] - The number of downgrading exceeds the threshold value! return null.");
            return null;
        }
        // 查询HostObject缓存
        HostObject host2;
        // A hit needs an entry and isValid: the entry is unexpired, or expired entries are
        // allowed. query throws when there is no network, and that exception reaches the caller.
        if (null != (host2 = HttpDnsCache.getInstance().query(host))
                && host2.isValid()) {
            HttpDNSLogger.debug("[HttpDNS.getIpByHost] - fetch result from cache, host: "
                    + host + ", ip: " + host2.getIp());
            // 缓存命中
            return host2.getIp();
        }
        HttpDNSLogger.debug("[HttpDNS.getIpByHost] - fetch result from network, host: " + host);
        // 缓存没命中去httpdns服务查询
        Future<HostObject> future = pool.submit(new QueryHostTask(host));
        if (isSync) {
            try {
                // future.get waits for the task. A null result means the server reply gave no
                // usable host. Any exception from get is only logged, and ip stays null.
                if (null == (host2 = future.get())) {
                    return null;
                }
                ip = host2.getIp();
            } catch (Exception e) {
                if (HttpDNSLogger.isEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        // 返回ip
        return ip;
    }

    /**
     * 判断httpdns是否可用
     *
     * @return true:可用; false:不可用
     */
    public static boolean isEnable() {
        return enable;
    }

    /**
     * 设置httpdns是否可用
     *
     * @param enable true:可用; false:不可用
     */
    public static void setEnable(boolean enable) {
        HttpDNS.enable = enable;
    }

    /**
     * 设置httpdns输出日志
     *
     * @param enable
     */
    public static void enableLog(boolean enable) {
        HttpDNSLogger.setEnabled(enable);
    }

    /**
     * 客户端反馈代理可用性
     */
    public void callbackDownGrading(final int type) {
        // Runs on its own thread so the caller never waits on HttpDNSPolicy's class-wide lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpDNSPolicy.callbackDownGrading(type);
            }
        }).start();
    }

    /**
     * 设置最大事件发生次数
     *
     * @param num 事件发生次数
     */
    public boolean setMaxDownGrading(int num) {
        if (num <= 0) {
            return false;
        }
        // This threshold also caps each per-type counter in HttpDNSPolicy.callbackDownGrading.
        HttpDNSPolicy.Max_Down_Grading_Num = num;
        return true;
    }

    public static void setExpiredIpEnable(boolean b) {
        HttpDNSPolicy.expiredIpEnable = b;
    }

    public static boolean isExpiredIpEnable() {
        return HttpDNSPolicy.expiredIpEnable;
    }

    /**
     * 判断是否存在proxy host
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public boolean isProxyExist() {
        String proxyHost = "";
        int proxyPort = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyHost = System.getProperty("http.proxyHost");
            // On API 14 and later the proxy is read from system properties. A missing port
            // property becomes -1, so the method reports no proxy.
            proxyPort = Integer.parseInt(System.getProperty("http.proxyPort") != null ? System.getProperty("http.proxyPort") : "-1");
        } else {
            proxyHost = Proxy.getHost(mContext);
            proxyPort = Proxy.getPort(mContext);
        }
        if (null == proxyHost || proxyPort == -1) {
            return false;
        }
        return true;
    }
}
