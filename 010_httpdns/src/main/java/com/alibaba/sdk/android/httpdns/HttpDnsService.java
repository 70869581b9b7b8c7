package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.ArrayList;

/**
 * Host resolution API. The implementation returns the input unchanged when it is already an IP
 * address, and otherwise may return null.
 */
public interface HttpDnsService {

    /**
     * 初始化
     * @param applicationContext 应用上下文
     */
    void init(Context applicationContext);

    /**
     * 添加需要预先请求的Urls
     * @param hosts 需要预先解析的域名
     */
    void setPreResolvedHosts(ArrayList<String> hosts);

    /**
     * 根据url获取ip，不阻塞当前线程，如果未能获取，则加入待解析队列
     *
     * @param host url
     * @return SDK返回的结果ip
     */
    String getIpByHostAsync(String host);

    /**
     * 获取服务器针对域名的结果
     * 该方法会阻塞当前线程，以同步的方式返回结果。
     *
     * @param host url
     * @return SDK返回的结果ip
     */
    String getIpByHost(String host);

}
