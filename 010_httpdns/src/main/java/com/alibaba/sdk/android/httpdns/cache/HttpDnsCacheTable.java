/*
 * Keeps the shared state of host resolution: hosts waiting to be queried, hosts with cached
 * results, hosts that failed, and the result lists per host, all guarded by one read-write lock.
 * Hosts enter the query list through addHost or addHosts. They move to the cache list when
 * addOriginListToCache stores a non-empty result, or to the failed set after
 * removeHostFromQueryToEmpty or repeated server errors. The failed set blocks re-queuing until
 * clearEmptyTable empties it after HttpDnsArgs.clearEmptyTableTime. Readers get copied lists or
 * the first cached result, and buildJsonFromTable turns up to 15 cached results into JSON.
 */
package com.alibaba.sdk.android.httpdns.cache;

import com.alibaba.sdk.android.httpdns.HttpDnsOrigin;
import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;
import com.alibaba.sdk.android.httpdns.util.HttpDnsTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDnsCacheTable {
    /**
     * Writers take the write lock and readers the read lock; isRightMaxUrlNum and clearEmptyTable
     * take none and rely on the caller holding it.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    // 存放已经缓存过的域名
    private ArrayList<String> hostCacheTable;
    // 存放在请求队列里的域名
    private ArrayList<String> hostQueryTable;
    // 存放请求后无结果或服务出错的域名
    private Set<String> hostEmptyTable;
    // 域名解析结果缓存 host->originList
    private Map<String, ArrayList<HttpDnsOrigin>> originCacheTable;
    /**
     * Time of the last clear of the failed set, starting at construction.
     */
    private long lastClearEmptyTable;

    private static class Singleton {
        static HttpDnsCacheTable instance = new HttpDnsCacheTable();
    }

    public static HttpDnsCacheTable getInstance() {
        return Singleton.instance;
    }

    private HttpDnsCacheTable() {
        hostCacheTable = new ArrayList<>();
        hostQueryTable = new ArrayList<>();
        hostEmptyTable = new HashSet<>();
        originCacheTable = new HashMap<>();
        lastClearEmptyTable = System.currentTimeMillis();
    }

    // 缓存与待查询域名总数上限为50
    public  boolean isRightMaxUrlNum() {
       // Failed hosts are not counted. E.g. 30 cached plus 19 queued gives 49 and allows one more,
       // while 30 plus 20 refuses new hosts.
       return hostCacheTable.size() + hostQueryTable.size() < 50;
    }

    /**
     * 限制一段时间后清空emptyTable集
     */
    public void clearEmptyTable() {
        // Clears only when the set is non-empty and more than clearEmptyTableTime milliseconds
        // have passed since the last clear; an empty set leaves the timer unchanged.
        if (hostEmptyTable.size() > 0 && (System.currentTimeMillis() > lastClearEmptyTable + HttpDnsArgs.clearEmptyTableTime)) {
            HttpDnsLog.Logd("httpdns", "clear empty table");
            hostEmptyTable.clear();
            lastClearEmptyTable = System.currentTimeMillis();
        }
    }

    /**
     * 把单个url加入待解析table
     *
     * @param host url
     * @return 是否成功
     */
    public  boolean addHost(String host) {
        boolean flags = false;
        // Null or empty hosts return false without taking the lock.
        if (host == null || (host.equals(""))) {
            return flags;
        }
        lock.writeLock().lock();
        clearEmptyTable();
        // A host is queued only if the cap allows it, it passes isLogicHost and is not an IP, and
        // it is in none of the failed, query or cache tables, so a duplicate returns false.
        if (isRightMaxUrlNum()) {
            // 目标不为IP
            if (!HttpDnsTools.isLogicIP(host) && HttpDnsTools.isLogicHost(host)) {
                if (hostEmptyTable != null && !hostEmptyTable.contains(host)) {
                    if (hostQueryTable != null && !hostQueryTable.contains(host)) {
                        if (hostCacheTable != null && !hostCacheTable.contains(host)) {
                            hostQueryTable.add(host);
                            flags = true;
                        }
                    }
                }
            }
        }
        lock.writeLock().unlock();
        return flags;
    }

    /**
     * 把list加入待解析table内
     *
     * @param array Strings
     * @return 成功加入的数量
     */
    public  int addHosts(ArrayList<String> array) {
        int ans = 0;
        if (array == null || array.isEmpty()) {
            return ans;
        }
        lock.writeLock().lock();
        // The cap is rechecked per host, and expired failed entries are not cleared here. E.g.
        // with 48 hosts tracked and 5 new valid ones given, 2 are added and 2 is returned.
        for (String host : array) {
            if (isRightMaxUrlNum()) {
                if (!HttpDnsTools.isLogicIP(host) && HttpDnsTools.isLogicHost(host)) {
                    if (hostEmptyTable != null && !hostEmptyTable.contains(host)) {
                        if (hostQueryTable != null && !hostQueryTable.contains(host)) {
                            if (hostCacheTable != null && !hostCacheTable.contains(host)) {
                                if (!host.equals("")) {
                                    hostQueryTable.add(host);
                                    ans++;
                                }
                            }
                        }
                    }
                }
            }
        }
        lock.writeLock().unlock();
        return ans;
    }

    /**
     * 读取所有待解析的域名列表
     *
     * @return List<String>
     */
    public  ArrayList<String> getStringAllQueryHostList() {
        // Returns a copy built under the read lock, or null rather than an empty list when nothing
        // is queued.
        ArrayList<String> list = new ArrayList<>();
        lock.readLock().lock();
        if ((hostQueryTable != null) && (!hostQueryTable.isEmpty())) {
            for (int i = 0; i < hostQueryTable.size(); i++) {
                if ((!hostQueryTable.get(i).equals(""))) {
                    list.add(hostQueryTable.get(i));
                }
            }
        }
        lock.readLock().unlock();
        return list.isEmpty() ? null : list;
    }

    /**
     * 读取所有缓存的域名列表
     *
     * @return List<String>
     */
    public ArrayList<String> getStringAllCacheHostList() {
        ArrayList<String> list = new ArrayList<>();
        lock.readLock().lock();
        if ((hostCacheTable != null) && (!hostCacheTable.isEmpty())) {
            for (int i = 0; i < hostCacheTable.size(); i++) {
                if ((!hostCacheTable.get(i).equals(""))) {
                    list.add(hostCacheTable.get(i));
                }
            }
        }
        lock.readLock().unlock();
        return list.isEmpty() ? null : list;
    }
    public ArrayList<String> getAllTimeOutHostList() {
        ArrayList<String> list = new ArrayList<>();
        lock.readLock().lock();
        if ((originCacheTable != null) && (!originCacheTable.isEmpty())) {
            for (Map.Entry<String, ArrayList<HttpDnsOrigin>> m : originCacheTable.entrySet()) {
                // Only the first result's expiry time is checked, and empty lists are skipped.
                if (m.getValue().size() > 0 && m.getValue().get(0).getTTL() < System.currentTimeMillis()) {
                    list.add(m.getKey());
                }
            }
        }
        lock.readLock().unlock();
        return list.isEmpty() ? null : list;
    }
    /**
     * 获得待查的域名数量
     *
     * @return size
     */
    public int queryHostNumber() {
        int ans = 0;
        lock.readLock().lock();
        ans = hostQueryTable.size();
        lock.readLock().unlock();
        return ans;
    }

    /**
     * 域名解析结果加入表单
     * 并且清出待查询表
     *
     * @param host url
     * @param list 解析结果
     */
    public void addOriginListToCache(final String host, ArrayList<HttpDnsOrigin> list) {

        lock.writeLock().lock();
        try {
            if(originCacheTable == null)
            {
                return;
            }

            // An empty result drops the host's stored results and its cache-list entry but does
            // not touch the query list.
            if (list.isEmpty()) {
                if (originCacheTable.containsKey(host)) {
                    originCacheTable.remove(host);
                    HttpDnsLog.Logd("httpdns", "remove host: " + host);
                    hostCacheTable.remove(host);
                }
                return;
            }
            if (host != null && !host.trim().equals("")) {
                originCacheTable.put(host, list);
                HttpDnsOrigin origin = list.get(0);
                // If the first result is null, the list is still stored, but the host stays in the
                // query list and is not added to the cache list.
                if (origin != null) {
                    HttpDnsLog.Logd("httpdns", "add host " + host + " ip " + origin.getIP());
                    hostQueryTable.remove(host);
                    if (!hostCacheTable.contains(host) && !hostQueryTable.contains(host)) {
                        hostCacheTable.add(host);
                    }
                }
            }
        } catch (Exception ex) {
            HttpDnsLog.Logd("httpdns", "look up origin failed" + ex.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The host moves to the failed set, so addHost rejects it until clearEmptyTable runs.
     */
    public void removeHostFromQueryToEmpty(final String host) {
        lock.writeLock().lock();
        if (!hostEmptyTable.contains(host)) {
            hostEmptyTable.add(host);
        }
        hostQueryTable.remove(host);
        lock.writeLock().unlock();
    }

    public void removeServerErrorHostToEmpty(ArrayList<String> requestHostsList) {
        if (requestHostsList == null || requestHostsList.size() == 0) {
            return;
        }
        // serverErrorTimes is a shared counter raised on each call with hosts and is not reset
        // here. Calls before it reaches 15 move nothing; each call from then on moves its hosts to
        // the failed set and drops their results.
        if (HttpDnsArgs.serverErrorTimes.incrementAndGet() >= 15) {
            {
                lock.writeLock().lock();
                for (String host : requestHostsList) {
                    if (!hostEmptyTable.contains(host)) {
                        hostEmptyTable.add(host);
                    }
                    originCacheTable.remove(host);
                    hostQueryTable.remove(host);
                    HttpDnsLog.Loge("httpdns", "removeServerErrorHostFromQueryToEmpty : " + host);
                }
                lock.writeLock().unlock();
            }
        }
    }

    public HttpDnsOrigin getHttpDnsOrigin(String host) {
        HttpDnsOrigin origin = null;
        lock.readLock().lock();
        if (originCacheTable != null) {
            ArrayList<HttpDnsOrigin> list = originCacheTable.get(host);
            if (list != null) {
                // addOriginListToCache never stores an empty list, so a stored list always has a
                // first element.
                origin = list.get(0);
            }
        }
        lock.readLock().unlock();
        return origin;
    }

    public  JSONArray buildJsonFromTable() {
        JSONArray hostArray = new JSONArray();
        int i = 0;
        // 最多输出15个域名
        int maxNum = 15;
        lock.readLock().lock();
        try {
            // Only keys also in the cache list are written, in HashMap order, so which 15 are
            // chosen is not fixed; the counter also counts keys whose first result is null.
            for (String key : originCacheTable.keySet()) {
                if (hostCacheTable.contains(key)) {
                    ArrayList<HttpDnsOrigin> list = originCacheTable.get(key);
                    JSONObject entry = new JSONObject();
                    JSONArray ipsArray = new JSONArray();
                    if (list.size() > 0) {
                        HttpDnsOrigin origin = list.get(0);
                        if(origin != null) {
                            JSONObject objIp = new JSONObject();
                            objIp.put("ip", origin.getIP());
                            ipsArray.put(objIp);
                            entry.put("host", key);
                            entry.put("ips", ipsArray);
                            // Each entry has the form {"host": key, "ips": [{"ip": first
                            // result}]}.
                            hostArray.put(entry);
                        }
                    }
                    if (++i >= maxNum) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // A failure leaves the entries built so far in the returned array.
            HttpDnsLog.Loge("httpdns", "create Json failed: " + e.getMessage());
        } finally {
            lock.readLock().unlock();
        }
        // Returns null instead of an empty array when nothing was written.
        return hostArray.length() > 0 ? hostArray : null;
    }

}
