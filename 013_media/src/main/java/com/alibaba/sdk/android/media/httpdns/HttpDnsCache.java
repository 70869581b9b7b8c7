/*
 * Stores resolved HostObjects in a separate map for each network: one each for 2G, 3G and 4G, and
 * for Wi-Fi a most-recently-used list of up to ten maps keyed by access point BSSID. query and
 * insert both pick their map through getCurrentCache, which reads the network state and throws
 * when there is no connection. An entry learned on one network is therefore never served on
 * another. insert evicts one entry once a map holds more than 100 and updates existing HostObjects
 * in place.
 */
package com.alibaba.sdk.android.media.httpdns;

import android.content.Context;

import com.alibaba.sdk.android.media.utils.NetConnection;
import com.alibaba.sdk.android.media.utils.NetState;

import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * httpdns缓存
 */
final class HttpDnsCache {
	
	private static HttpDnsCache instance;

	private Context context;
	private ConcurrentMap<String, HostObject> cache2G;
	private ConcurrentMap<String, HostObject> cache3G;
	private ConcurrentMap<String, HostObject> cache4G;
	/**
	 * Ordered most recently used first. Guarded by lock.
	 */
	private LinkedList<WifiCache> wifiCaches;
	/**
	 * Only the write lock is used, because even a lookup can reorder wifiCaches.
	 */
	private ReadWriteLock lock;
	
	/**
	 * 初始化httpdns缓存
	 * 
	 * @param context
	 */
	private HttpDnsCache(Context context) {
		this.context = context;
		cache2G = new ConcurrentHashMap<String, HostObject>();
		cache3G = new ConcurrentHashMap<String, HostObject>();
		cache4G = new ConcurrentHashMap<String, HostObject>();
		wifiCaches = new LinkedList<WifiCache>();
		lock = new ReentrantReadWriteLock();
	}

	/**
	 * 初始化httpdns缓存实例
	 * @param context
	 */
	public static void init(Context context) {
		instance = new HttpDnsCache(context);
	}

	/**
	 * 获取httpdns缓存实例
	 * @return
	 */
	public static HttpDnsCache getInstance() {
		return instance;
	}

	/**
	 * 根据域名查询对应的缓存域名数据
	 * 
	 * @param host
	 * @return	返回域名数据
	 */
	final HostObject query(String host) throws Exception {
		if (null == host || 0 == host.length()) {
			throw new IllegalArgumentException("HostName is illegal");
		}
		// 根据当前网络环境选择对应的缓存
		ConcurrentMap<String, HostObject> cache;
		// A missing map (unknown network type, or no BSSID) and an empty map both give null, the
		// same as a miss.
		if (null != (cache = getCurrentCache()) && cache.size() > 0) {
			// 返回域名数据
			HostObject host2 = cache.get(host);
			HttpDNSLogger.debug("[HttpDNSCache.query] - Query " + host + " from cache:" + host2);
			return host2;
		}
		return null;
	}

	/**
	 * 往缓存添加一个域名数据
	 * 
	 * @param newHost
	 * @return	true:添加成功; false:添加失败
	 */
	final boolean insert(HostObject newHost) {
		try {
			// 根据当前网络环境选择对应的缓存
			ConcurrentMap<String, HostObject> cache;
			if (null == (cache = getCurrentCache())) {
				return false;
			}
			// 缓存域名数据超过100条时进行缓存处理
			HostObject removedHost = null;
			// Eviction happens before adding. For example, at 101 entries one entry is removed,
			// then the new host is put in, so the map stays near 101 entries.
			if (cache.size() > 100) {
				removedHost = deleteOldHost(cache);
			}
			if (null != removedHost) {
				HttpDNSLogger.debug("[HttpDNSCache.insert] - Exceed max num, delete:" + removedHost);
			}
			// 查找对应域名的数据是否在缓存中
			HostObject oldHost;
			// Updating the existing object in place keeps the map entry and any held reference
			// current, without replacing the map value.
			if (null == (oldHost = cache.get(newHost.getHostName()))) {
				// 缓存中没有该域名数据, 便加入缓存数据中
				HttpDNSLogger.debug("[HttpDNSCache.insert] - Insert into cache:" + newHost);
				cache.put(newHost.getHostName(), newHost);
			} else {
				// 缓存中已存在该域名数据, 便更新域名数据
				HttpDNSLogger.debug("[HttpDNSCache.insert] - Update expired cache:" + oldHost);
				oldHost.setIp(newHost.getIp());
				oldHost.setTtl(newHost.getTtl());
				oldHost.setQueryTime(newHost.getQueryTime());
			}
			return true;
		} catch (Exception e) {
			if (HttpDNSLogger.isEnabled()) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 缓存域名淘汰策略
	 * 
	 * @param cache
	 * @return	被淘汰的域名数据
	 */
	private HostObject deleteOldHost(ConcurrentMap<String, HostObject> cache) {
		HostObject result = null;
		// 遍历时发现过期的缓存就删除
		// 遍历到末尾时删除随机选中的域名
		int i = 0;
		int size = cache.size();
		Random random = new Random();
		// Picks a fallback victim position up front. nextInt needs size > 0, which holds because
		// this runs only when size is over 100.
		int randomNum = random.nextInt(size);
		String bingoKey = null;
		for (Map.Entry<String, HostObject> entry : cache.entrySet()) {
			if (randomNum == i++) {
				bingoKey = entry.getKey();
			}
			// The first expired entry found is removed at once, even before the loop reaches the
			// random position.
			if (entry.getValue().isExpired()) {
				result = cache.remove(entry.getKey());
				return result;
			}
		}
		// The random victim is removed only after a full pass finds no expired entry. For example,
		// with size 101 and randomNum 37, the 38th entry in iteration order is removed.
		if (i > 0 && i >= size && null != bingoKey) { // 随机选择符合命中条件的key删除
			result = cache.remove(bingoKey);
		}
		return result;// 返回被删除的缓存
	}

	/**
	 * 根据网络类型返回对应的缓存
	 * 
	 * @return	缓存实例
	 */
	private ConcurrentMap<String, HostObject> getCurrentCache() throws Exception {
		NetState netState = NetConnection.getNetState(context);
		// No connection, or an unknown connection state, throws. The exception propagates out of
		// query and is caught inside insert.
		if (null == netState || netState == NetState.NET_NO) {
			throw new Exception("Network is not connected");
		}
		HttpDNSLogger.debug("[HttpDNSCache.currentCache] - current network: " + netState.getFormat());
		// 根据网络类型选取对应的缓存表
		switch (netState) {
		case NET_WIFI:
			return getCurrentWifiCache();
		case NET_2G:
			return cache2G;
		case NET_3G:
			return cache3G;
		case NET_4G:
			return cache4G;
		// Other network types have no cache, so query returns null and insert returns false.
		default:
			return null;
		}
	}
	
	private ConcurrentMap<String, HostObject> getCurrentWifiCache() {
		String bssid;
		// Without a BSSID, Wi-Fi lookups have no cache.
		if (null == (bssid = NetConnection.getWifiBSSID(context))
				|| bssid.length() <= 0) { 
			return null;
		}
		if (null == wifiCaches) {
			return null;
		}
		HttpDNSLogger.debug("[HttpDNSCache.getCurrentWifiCache] - current wifi bssid: " + bssid);
		// 根据wifi bssid选取对应的缓存表
		int index = 0;
		// A write lock is taken even for the search, because a match is moved to the front of the
		// list.
		lock.writeLock().lock();
		try {
			for (WifiCache cache : wifiCaches) {
				if (cache.matchesBssid(bssid)) {
					// Move-to-front: in [A, B, C], a match on C at index 2 gives [C, A, B]. The
					// method returns right after this change, so the iterator is never advanced
					// again.
					if (0 != index) {
						wifiCaches.remove(index);
						wifiCaches.addFirst(cache);
					}
					return cache.cacheMap;
				}
				++index;
			}
		} finally {
			lock.writeLock().unlock();
		}
		// 新建一个wifi缓存
		ConcurrentMap<String, HostObject> cacheMap = new ConcurrentHashMap<String, HostObject>();
		WifiCache wifiCache = new WifiCache(bssid, cacheMap);
		lock.writeLock().lock();
		try {
			wifiCaches.addFirst(wifiCache);
			// An eleventh network pushes out the least recently used one together with its whole
			// map.
			if (wifiCaches.size() > 10) {
				wifiCaches.removeLast();
			}
		} finally {
			lock.writeLock().unlock();
		}
		return wifiCache.cacheMap;
	}
	
	static final class WifiCache {
		private String bssid;
		private ConcurrentMap<String, HostObject> cacheMap;
		
		public WifiCache(String bssid, ConcurrentMap<String, HostObject> cacheMap) {
			this.bssid = bssid;
			this.cacheMap = cacheMap;
		}
		
		/**
		 * A null or empty BSSID on either side never matches.
		 */
		final boolean matchesBssid(String bssid) {
			if (null == this.bssid || this.bssid.length() <= 0) {
				return false;
			}
			if (null == bssid || bssid.length() <= 0) {
				return false;
			}
			return this.bssid.equals(bssid);
		}
	}
}
