/*
 * Holds the constants shared by the CAS client: proxy host suffix and timestamp path, ping and
 * POST-failure limits, header and error-location names, proxy check intervals and the RPC gateway
 * coordinates. It also holds the single process-wide, mutable map of accelerating domains.
 */
package com.alibaba.sdk.android.mac.spdc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpdcConfig {

	// ******************************CONFIG OF ACCELERATING PROXY*************************************
	
	/**
	 * 设置cas服务器代理时的默认配置
	 */
	
	/**
	 * cas代理服务器域名后缀
	 */
	static public final String spdcProxyHostSuffix = "cas.aliyuncs.com";
	
	static public final String timestampUrlSuffix = "/timestamp";
	
	
	
	// for default proxy settings 
    static public final int CDN_PROXY_PORT=80;
	
	/**
	 * tcp 连接服务端时 ping接口的最大值 单位：次
	 */
	static public final int MAX_PING_TIMES_FOR_TCP_CONN=10;
	/**
	 * wireless 模式 ping接口的最大值 单位：次
	 */
	static public final int MAX_PING_TIMES_FOR_WIRELESS_CHANNEL=10;
	
	/**
	 * tcp 连接服务端时 ping接口的频率 单位：毫秒
	 */
	static public final int PING_FREQ_FOR_TCP_CONN_IN_SEC=45*1000;

	/**
	 * wireless 模式 ping接口的频率 单位：毫秒
	 */
	static public final int PING_FREQ_FOR_WIRELESS_CHANNEL_IN_SEC=9*1000;

	
	/******************************CONFIG OF POST FAILED*************************************/
	/**
	 * 允许POST失败的最大次数
	 */
	static public final int MAX_POST_FAILED_COUNT = 2;
	/**
	 * 允许POST失败的最大时限
	 */
	static public final long MAX_POST_FAILED_LAST_TIME = 15000;

	
	/******************************CONFIG OF IP CHANGED*************************************/
	/**
	 * 初始化时使用，避免获取不到Bareer信息。标志网络不可用
	 */
	public static final String NONE_NETWORK = "None_Network";
	
	/**
	 * 让CDN的proxy开启usercenter、filter等逻辑
	 */
	public static final String X_TOKEN_FEILD = "X-CAS-Token";
	
	public static final String X_ORIGIN_HOST_FEILD = "X-CAS-Origin-Host";	
	/**
	 * 标识cas是否能用
	 */
	public static final String X_CAS_STATUS = "X-Cas-Status";
	
	/**
	 * 标识请求出错位置
	 */
	public static final String X_ERROR_LOCATION_PROXY = "Cas-Proxy";
	public static final String X_ERROR_LOCATION_ORIGIN = "Source";
	public static final String X_ERROR_LOCATION = "ErrorLocation";

	
	/******************************CONFIG OF SPDY CHECK*************************************/
	
	/*
	 * SPDY连接检测的起始间隔，单位：毫秒
	 */
	public static final int START_POINT_CHECK_INTERVAL = 60*1000;
	
	/*
	 * SPDY连接检测的最大间隔，单位：毫秒
	 */
	public static final int MAX_CHECK_INTERVAL = 600*1000;

	/**
	 * 全球接入系统中的getway服务域名
	 */
	public static final String GATEWAY_DOMAIN = "aliyun";
	public static final String GETEWAY_VERSION = "1.0.0";
	public static final String GETWAY_RESOURCE = "cas_all_resolve_domain";
	
	/**
	 * The backing HashMap; access it only through AcceleratingDomainListMap, because direct use
	 * bypasses the wrapper's lock.
	 */
	public static Map<String,String> baseMap =new HashMap<String,String>() 
    {  
        private static final long serialVersionUID = 1L;
  
    };
    
	/**
	 * Maps original domains to CAS domains. fetchCASDomainList writes it and SpdcClient.open reads
	 * its keys; iterating it requires synchronizing on the map.
	 */
	public static Map<String,String> AcceleratingDomainListMap=Collections.synchronizedMap(baseMap);
	
	public static final String TEST_PROXY_IP = "203.0.113.15";

}
