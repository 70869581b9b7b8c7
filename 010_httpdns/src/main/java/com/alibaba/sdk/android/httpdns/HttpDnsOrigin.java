/*
 * Holds one resolved IP with its expiry time in epoch milliseconds, which HttpDns compares with
 * the current clock.
 */
package com.alibaba.sdk.android.httpdns;

/**
 * 请求HttpDns服务器时返回的数据
 */
public class HttpDnsOrigin {
    private String ip;
    private long ttl;

    /**
     * A ttl of 0 is already past, so this entry reads as expired.
     */
    public HttpDnsOrigin() {
        this.ip = null;
        this.ttl = 0;
    }

    public HttpDnsOrigin(String ip, long ttl) {
        this.ip = ip;
        this.ttl = ttl;
    }

    /**
     * 回调返回的结果
     *
     * @return ip 返回域名所返回的ip
     */
    public String getIP() {
        return this.ip;
    }

    /**
     * 获取该域名解析结果的过期时间（毫秒时间戳）
     *
     * @return ttl
     */
    public long getTTL() {
        return this.ttl;
    }

    @Override
    public String toString() {
        return this.ip;
    }
}
