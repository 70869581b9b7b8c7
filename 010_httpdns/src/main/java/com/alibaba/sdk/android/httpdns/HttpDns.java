/*
 * Resolves host names to IP addresses through the shared HttpDnsCacheTable and serves as the
 * process-wide entry point. init must run first: it gives the application context to ServerArgs,
 * NetworkManager, HttpDnsTools and PersistenceStorage, then calls HttpDnsTools with the file-read,
 * start and timeout thread types. A lookup reads the first cached result for a host. A miss queues
 * the host through setHost, and an expired entry sends a timeout request. getIpByHost blocks on
 * SynchronousWaitTool when nothing fresh is cached, while getIpByHostAsync returns at once.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.cache.HttpDnsCacheTable;
import com.alibaba.sdk.android.httpdns.cache.PersistenceStorage;
import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.httpdns.config.ServerArgs;
import com.alibaba.sdk.android.httpdns.config.ThreadType;
import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;
import com.alibaba.sdk.android.httpdns.util.HttpDnsTools;
import com.alibaba.sdk.android.httpdns.util.NetworkManager;
import com.alibaba.sdk.android.httpdns.util.SynchronousWaitTool;
import com.alibaba.sdk.android.httpdns.util.TaskThreadPool;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HttpDns implements HttpDnsService {
    /**
     * Stays null until init finishes and then marks the service as initialized.
     */
    private Context contextGloabl = null;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private HttpDnsArgs serverArgs;
    private HttpDnsCacheTable cacheTable;
    private NetworkManager networkManager;

    private static class Singleton {
        /**
         * Holder class: the instance is built on the first getService call, and the JVM guards
         * class initialization across threads.
         */
        static HttpDnsService instance = new HttpDns();
    }

    public static HttpDnsService getService() {
        return Singleton.instance;
    }

    private HttpDns() {
        serverArgs = HttpDnsArgs.getInstance();
        cacheTable = HttpDnsCacheTable.getInstance();
        networkManager = NetworkManager.getInstance();
    }

    public void init(Context applicationContext){
        if(applicationContext != null) {
            // tryLock does not wait, so a call made while another thread is inside init returns
            // without doing anything.
            if (lock.writeLock().tryLock()) {
                try {
                    // Only the first completed init runs this block; the context reaches every
                    // component before the HttpDnsTools calls are made.
                    if (null == this.contextGloabl) {
                        ServerArgs.init(applicationContext);
                        networkManager.setNetworkContext(applicationContext);
                        HttpDnsTools.setContext(applicationContext);
                        PersistenceStorage.getInstance().setContext(applicationContext);
                        contextGloabl = applicationContext;
                        HttpDnsTools.storageHandler(ThreadType.HTTPDNSFILE_READ);
                        HttpDnsTools.httpDnsRequest(ThreadType.TIMESTMPONSTART);
                        HttpDnsTools.httpDnsRequest(ThreadType.HTTPDNSREQUEST_TIMEOUT);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }
        }else{
            throw new IllegalArgumentException("Context == null");
        }
    }

    /**
     * 用户还可以调用此方法输入需要探测的域名，提前进行域名解析的工作
     *
     * @param hosts 需要预先解析的域名
     */
    @Override
    public void setPreResolvedHosts(ArrayList<String> hosts) {
        if(hosts==null||hosts.size()==0)
            return;
        // Only newly queued hosts are counted, and a request starts only if at least one was
        // added.
        int cnt = cacheTable.addHosts(hosts);
        if (cnt > 0) {
            HttpDnsLog.Logd("httpdns", "httpdns it has host to check " + cnt);
            HttpDnsTools.httpDnsRequest(ThreadType.HTTPDNSREQUEST_INIT);
        }
    }

    private void setHost(String host){
        if (HttpDnsTools.isLogicIP(host)) {
            // 目标为IP
            return;
        }

        // clearFailCount is consulted only when the host was not newly queued. If either call
        // returns true, a NEWADD request goes out; otherwise an INIT request is sent only when
        // TaskThreadPool reports isClearQueryTask.
        if(!cacheTable.addHost(host) && !serverArgs.clearFailCount()){
            if(TaskThreadPool.getInstance().isClearQueryTask())
            {
                HttpDnsTools.httpDnsRequest(ThreadType.HTTPDNSREQUEST_INIT);
                TaskThreadPool.getInstance().isClearQueryTaskOnCreate.set(false);
                HttpDnsLog.Logi("httpdns", "Add ClearQueryTask");
            }
        } else {
            HttpDnsLog.Logd("httpdns", "add no init host to query!" + host);
            HttpDnsTools.httpDnsRequest(ThreadType.HTTPDNSREQUEST_NEWADD);
        }
    }

    @Override
    public String getIpByHostAsync(String host) {

        // 初始化后，根据域名获取ip地址
        if (HttpDnsTools.isLogicIP(host)) {
            // 目标为IP
            return host;
        }

        // Non-strict lookup: an expired entry is still returned for up to ten minutes past its
        // expiry time.
        HttpDnsOrigin origin = getHttpDnsOrigin(host, false);

        if (origin != null && origin.getIP() != null) {
            return origin.getIP();
        }else
        {
            return null;
        }
    }

    /**
     * 获取服务器针对域名的结果
     * 该方法会阻塞当前线程，以同步的方式返回结果。
     *
     * @param host url
     * @return SDK返回的结果ip
     */
    @Override
    public String getIpByHost(String host) {
        if (HttpDnsTools.isLogicIP(host)) {
            // 目标为IP
            return host;
        }

        HttpDnsOrigin origin = getHttpDnsOrigin(host, true);
        if (origin != null && origin.getIP() != null) {
            return origin.getIP();
        }

        // Blocks until SynchronousWaitTool releases this host, then reads the cache again with the
        // same strict rule.
        waitResultByHost(host);

        origin = getHttpDnsOrigin(host, true);
        if (origin != null && origin.getIP() != null) {
            return origin.getIP();
        }else
        {
            return null;
        }
    }

    private void waitResultByHost(String host){
        SynchronousWaitTool.waitResultByHost(host);
    }

    private HttpDnsOrigin getHttpDnsOrigin(String host, boolean isStrictTTL){
        // A cache miss queues the host for resolution, and the method returns null.
        HttpDnsOrigin origin = cacheTable.getHttpDnsOrigin(host);
        if (null == origin) {
            HttpDnsLog.Logd("httpdns", "get : " + host + ", ip = null");
            setHost(host);
        }else{
            long now = System.currentTimeMillis();
            if (now >= origin.getTTL()) {

                // Only the thread that flips the flag from false to true sends the timeout
                // request, so concurrent expired lookups do not each start one.
                if (HttpDnsArgs.getInstance().domainTimeoutFlags.compareAndSet(false, true)) {
                    HttpDnsTools.httpDnsRequest(ThreadType.HTTPDNSREQUEST_TIMEOUT);
                }

                // E.g. with expiry at T, at T+5 min a strict lookup gets null while a non-strict
                // one gets the entry; from T+10 min both get null.
                if (isStrictTTL) {
                    return null;
                }
            }

            // 过期超过10分钟的结果不再返回
            if (now >= origin.getTTL() + 10*60*1000L) {
                HttpDnsLog.Logd("httpdns", "result : timeout");
                return null;
            }

            if(origin.getIP()!=null){
                HttpDnsLog.Logd("httpdns", "result : " + host + ", " + origin.toString());
            }else{
                HttpDnsLog.Logd("httpdns", "result : " + host + ", ip = null");
            }

            return origin;
        }
        return origin;
    }
}
