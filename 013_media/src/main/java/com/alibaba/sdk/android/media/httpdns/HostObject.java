package com.alibaba.sdk.android.media.httpdns;

/**
 * httpdns对应访问域名数据结构
 */
final class HostObject {

	/**
	 * 访问域名
	 */
    private String hostName;
    /**
     * 解析域名
     */
    private String ip;
    /**
     * 该域名的ttl值
     */
    private long ttl;
    /**
     * 该域名的查询时间
     */
    private long queryTime;  
    

    /**
     * 判断该域名是否过期
     * @return
     */
    public final boolean isExpired() {
        long currentTime = System.currentTimeMillis() / 1000; // 客户端时间
        return this.queryTime + this.ttl < currentTime;
    }

    /**
     * 判断该域名数据是否可用
     * @return	true:可用; false:不可用
     */
    public final boolean isValid() {
    	return isExpired() && !HttpDNSPolicy.expiredIpEnable ? false : true;
    }

    /**
     * 获取ip值
     * @return
     */
	public final String getIp() {
		return ip;
	}

	/**
	 * 设置ip值
	 * @param ip
	 */
	public final void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * 设置访问域名
	 * @param hostName
	 */
	public final void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * 获取访问域名
	 * @return
	 */
	public final String getHostName() {
		return hostName;
	}

	/**
	 * 获取ttl值
	 * @return
	 */
	public final long getTtl() {
		return ttl;
	}

	/**
	 * 设置ttl值
	 * @param ttl
	 */
	public final void setTtl(long ttl) {
		this.ttl = ttl;
	}

	/**
	 * 获取查询时间
	 * @return
	 */
	public final long getQueryTime() {
		return queryTime;
	}
	
	/**
	 * 设置查询时间
	 * @param queryTime
	 */
	public final void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	@Override
	public final String toString() {
		return "HostObject [hostName=" + hostName + ", ip=" + ip + ", ttl="
				+ ttl + ", queryTime=" + queryTime + "]";
	}

}
