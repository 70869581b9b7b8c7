/*
 * Routes plain HTTP requests for hosts listed in the accelerating-domain map through a CAS proxy
 * host, and sends every other request through the platform's own URL connection.
 * setApplicationContext must be called first: it fixes the proxy host, builds the time-sync URL,
 * starts an asynchronous HttpDNS lookup and launches two background checks that call proxyRequest
 * while the OkHttpClient status is still 1. The first open call that has a token fetches the
 * domain list over RPC, once per process, and fills SpdcConfig.AcceleratingDomainListMap, which
 * later open calls read. On Wi-Fi, requests go direct unless enableInWIFIMode was called.
 */
package com.alibaba.sdk.android.mac.spdc;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.dpa.util.HttpdnsMini;
import com.alibaba.sdk.android.mac.client.OkHttpClient;
import com.alibaba.sdk.android.mac.internal.http.HttpURLConnectionImpl;
import com.alibaba.sdk.android.mac.spdu.SpduClient;
import com.alibaba.sdk.android.mac.spdu.SpduLog;
import com.alibaba.sdk.android.rpc.RPCServiceClient;
import com.alibaba.sdk.android.rpc.ServiceInvokeException;
import com.alibaba.sdk.android.rpc.ServiceRequest;
import com.alibaba.sdk.android.rpc.ServiceRequestCallback;
import com.alibaba.sdk.android.rpc.ServiceResponse;
import com.alibaba.sdk.android.tds.FederationToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;

public class SpdcClient extends SpduClient {
	/**
	 * 日志标签
	 */
	private static final String TAG = "SPDU_SpdcClient";
			

    
	/**
	 * httpDns服务，httpdns返回的ip用作spdy的登录域名
	 */
	static public HttpdnsMini httpDns;
	

    /**
     * One timer per instance; the backoff task reschedules itself on it, and close cancels it.
     */
    private Timer timer = new Timer();
 
    /**
     * Static, so compareAndSet lets only one open call across all instances start the domain-list
     * fetch; nothing in this class resets it.
     */
    private static volatile AtomicBoolean hasTryedFetchDomainList=new AtomicBoolean(false);
	
    /**
     * Static and shared by all instances; only enableInWIFIMode sets it, and
     * degradeToOriginHttpOrNot reads it.
     */
    private static boolean enableSpdcUnderWifi = false;
    
    /**
     * The proxy host followed by SpdcConfig.timestampUrlSuffix, passed to the time sync in
     * initProxyConnnection.
     */
    private String initUrlString;
    /**
     * Stays null until the first open call that obtains a token; SpdcEffectLogReporter reads it
     * through getAppId.
     */
    private static String appId;
    
	public static enum Environment{
		TEST,
		PRE,
		ONLINE
	}
	
	public static void setEnviroment(Environment env){
		environment=env;
	}
	
	public static Environment getEnvironment(){
		return environment;
	}
    /**
     * Defaults to ONLINE and changes only through setEnviroment.
     */
    private static Environment environment=Environment.ONLINE;
	
    private Context ctx;
    private String spdcProxyHost;
    
    
    /**
     * Sets property 8 and status 1 before any context exists; the proxy checks only call
     * proxyRequest while the status equals 1.
     */
    public SpdcClient(){
    	super();
    	OkHttpClient.Property.setPropery(8);
    	OkHttpClient.Status.setStatus(1);
    }
    
	/**
	 * 设置Application Context.该函数需要在构造函数后第一个被调用.
	 * 
	 * @param context
	 */
	@Override
	public synchronized void setApplicationContext(Context context) {
		// A second call returns here, so the timer task and the waiting thread start at most once
		// per instance.
		if (ctx != null)
			return;
		
		if(context == null)
		{
			throw new IllegalArgumentException("The application context can't be null!");
		}

		ctx = context;
		super.setApplicationContext(ctx);

		// Called only for its effect inside SpdcTokenGenerator; the returned token is not kept.
		SpdcTokenGenerator.getToken();
		// 首先直接域名访问，确保能够连上
		spdcProxyHost = "all.cas.aliyuncs.com";
		// Handed to OkHttpClient before the lookup starts, because proxyCheckWaitedForHttpdns and
		// proxyRequest depend on getSpdcProxyAddr.
		OkHttpClient.Property.setProxyHost(spdcProxyHost);
		
		String spdyUrlBasic = "http://" + spdcProxyHost;
		initUrlString = spdyUrlBasic + SpdcConfig.timestampUrlSuffix;

		httpDns = HttpdnsMini.getInstance();
		if (httpDns != null) {
			// Asynchronous lookup; nothing here waits for it, which is why the polling thread
			// below exists.
			httpDns.getIpByHostAsync(spdcProxyHost);
		}
		// 因为获得httpDns的ip是需要时间的，而后
		// 如果此时没有sysProxyHost
		// spdy后台会一直运行
		// 一段时间后还没有httpDns返回的结果，spdy会放弃
		timer.schedule(new proxyCheckByExpBackoff(), 1000 * 60);
		// Polls for the proxy address for up to 15 seconds, then tries the upgrade once.
		new Thread(new proxyCheckWaitedForHttpdns()).start();
		
		
	}
	
	
	/**
	 * Asynchronous RPC to the gateway; the callbacks run later. Failures are only logged, and the
	 * map is left as it was.
	 */
	public void fetchCASDomainList(String appId){
		RPCServiceClient rpcClient = (RPCServiceClient) AlibabaSDK.getService(RPCServiceClient.class);
		ServiceRequest request = new ServiceRequest();
		request.setDomain(SpdcConfig.GATEWAY_DOMAIN)
			   .setVersion(SpdcConfig.GETEWAY_VERSION)
			   .setResource(SpdcConfig.GETWAY_RESOURCE)
			   .addParameters("appId", appId);
		
		rpcClient.call(request, new ServiceRequestCallback(){

			@Override
			public void networkException() {
				SpduLog.Loge(TAG, "[getway] - networkException");
			}

			@Override
			public void onFailed(ServiceInvokeException exception) {
				SpduLog.Loge(TAG, "[fetchCasDomainList] - failed "+exception.toString());
				if(SpduLog.isPrintLog())
					exception.printStackTrace();
			}

			@Override
			public void onSuccess(ServiceResponse serviceResponse) {
				SpduLog.Logd(TAG, "[fetchCasDomainList] - success"+serviceResponse.asJSONString());
				try {
					// The parse finishes before any put, so a parse exception leaves the map
					// untouched, and a null result (code not 200) adds nothing. Entries are only
					// added or overwritten, never removed.
					Map<String,SpdcHostObject> ret=SpdcJsonParser.parseReturnHostList(serviceResponse.asJSONString());
					if(ret!=null){
						SpduLog.Logd(TAG, "[fetchCasDomainList] - domain count: "+ ret.size());
						for(String key:ret.keySet()){
							SpduLog.Logd(TAG, "[fetchCasDomainList] - travel: "+ ret.get(key).toString());
							// Maps each original domain to its casDomain; open checks only the
							// keys.
							SpdcConfig.AcceleratingDomainListMap.put(key, ret.get(key).getCasDomain());
						}
					}
				} catch (Exception e) {
					SpduLog.Loge(TAG, "[fetchCasDomainList] - parseJsonFailed"+e.toString());
				}
			}
		});
		
	}
	
	/**
	 * 将加速域名列表中的http请求转到CAS代理，其余请求走原始http
	 */
	@Override
	public HttpURLConnection open(URL url) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("url == null");
		}

		String originHost = url.getHost();
		int port = url.getPort();

		FederationToken token = SpdcTokenGenerator.getToken();
		
		// Requests made before the RPC reply arrives find an empty map and go direct.
		if(token !=null && hasTryedFetchDomainList.compareAndSet(false, true)){
			appId=token.getAppId();
			SpduLog.Logd(TAG, "[open] - first time retrieve the appid: "+ appId);
			fetchCASDomainList(appId);
		}
		
		//************CAS ROUTING
		if(getSysProxy() == null &&
				OkHttpClient.Status.getStatus()!= 1 &&
				!"https".equals(url.getProtocol()) && (port == 80 || port == -1) && 
				!degradeToOriginHttpOrNot() &&
				SpdcConfig.AcceleratingDomainListMap.containsKey(originHost) &&
				token!=null)
		{

			if(OkHttpClient.Status.getStatus()==1 && OkHttpClient.Property.needToUpdateProxy()){
				SpduLog.Logd(TAG, "[open] - need to update proxy");
				new Thread(new proxyCheck()).start();
			}
			
			try {
				// Converts the URL, opens it through the two-argument open with 2, then casts the
				// result and turns on CAS mode with the original host and the security token.
				URI tmp = url.toURI();
				URIUtils.rewriteURI(tmp, new HttpHost(spdcProxyHost));
	
				HttpURLConnection result = open(tmp.toURL(),2);
				((HttpURLConnectionImpl) result).turnOnCasMode(originHost, token.getSecurityToken());
				return result;
				
			} catch (URISyntaxException e) {
				if(SpduLog.isPrintLog())
					e.printStackTrace();
				/*正常不会到这里*/
				return (HttpURLConnection) url.openConnection();
			}
		}
		else
		{
			// Logs each routing condition so the reason for going direct shows in debug output.
			SpduLog.Logd(TAG, "[open] - sysProxyNull?: "+ getSysProxy() + 
					" statusWhat?:" + (OkHttpClient.Status.getStatus()) +
					" degradeOrNot?: "+ degradeToOriginHttpOrNot() +
					" tokenNull?: "+ (token==null) + 
					" containKey?: "+ SpdcConfig.AcceleratingDomainListMap.containsKey(originHost));
			SpduLog.Logd(TAG, "[open] - via original http mode: " + url.toString());
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * 初始化代理连接，与标准时间同步
	 * 
	 * @return 是否成功
	 */
	private boolean initProxyConnnection() {
		try {
			// 同步系统时间
			SpdcTokenGenerator.syncWithStandardTime(this,initUrlString);
			SpduLog.Logd(TAG, "[initProxyConnnection] - init connection success");
			return true;
		} catch (Exception e) {
			SpduLog.Logw(TAG,"[initProxyConnnection] - init connection failed: " +  e.toString());
			return false;
		}

	}

	/**
	 * upgrade to proxy mode
	 */
	public void proxyRequest() {
		// Skips the upgrade when a system proxy exists or Wi-Fi degradation applies. Otherwise the
		// status becomes 3 only if the proxy address is known and the time sync succeeded; any
		// exception leaves the status unchanged.
		if(getSysProxy()!=null||degradeToOriginHttpOrNot())
			return;

		try {
			if (OkHttpClient.Property.getSpdcProxyAddr() != null && initProxyConnnection()) {
				SpduLog.Logd(TAG, "[proxyRequest] - spdy proxy enabled.");
				OkHttpClient.Status.setStatus(3);
			}
		} catch (Exception e) {
			SpduLog.Logw(TAG, "[proxyRequest] - Can't upgrade to proxy mode. Catch Exception: " + e.getMessage());
		}
	}

	public void proxyRequestIfIpChanged(String lastIp) {
		if(getSysProxy()!=null||degradeToOriginHttpOrNot())
		{
			return;
		}

		try {
			// Re-syncs only when the resolved proxy IP differs from lastIp. If both are the same
			// address, nothing happens and the status is kept.
			if (OkHttpClient.Property.getSpdcProxyAddr() != null
					&& !OkHttpClient.Property.getSpdcProxyAddr().getAddress().getHostAddress().equals(lastIp)) {
				if (initProxyConnnection()) {
					SpduLog.Logd(TAG, "[proxyRequestIfIpChanged] - spdy proxy available.");
					OkHttpClient.Status.setStatus(3);
				}
			}
		} catch (Exception e) {
			SpduLog.Logw(TAG, "[proxyRequestIfIpChanged] - spdy proxy unavailable. Catch Exception: " + e.getMessage());
		}
	}

	//************************************************************************************
	private class proxyCheckByExpBackoff extends TimerTask {
		private int checkInterval = SpdcConfig.START_POINT_CHECK_INTERVAL;
		private int maxInterval = SpdcConfig.MAX_CHECK_INTERVAL;

		@Override
		public void run() {
			SpduLog.Logi(TAG, "[spdyCheckByExpBackoff] - ");
			if (OkHttpClient.Status.getStatus() == 1) {
				proxyRequest();
				checkInterval = (checkInterval * 2) > maxInterval ? maxInterval
						: checkInterval * 2;
			} else {
				// spdy不在降级状态
				checkInterval = SpdcConfig.START_POINT_CHECK_INTERVAL;
			}

			timer.schedule(new proxyCheckByExpBackoff(), checkInterval);
		}
	}

	/**
	 * Sleeps one second per pass while no proxy address is known; counter++ < 15 allows at most 15
	 * passes. An interrupted sleep is logged and the loop goes on.
	 */
	private class proxyCheckWaitedForHttpdns implements Runnable {
		private int counter = 0;

		@Override
		public void run() {
			// 单位是秒
			final int maxTimeInSec = 15;
			while (OkHttpClient.Property.getSpdcProxyAddr() == null && counter++ < maxTimeInSec) {
				try {
					SpduLog.Logi(TAG, "[spdyCheckWaitedForHttpdns] - " + counter);
					Thread.sleep(1000);
				} catch (Exception e) {
					if(SpduLog.isPrintLog())
						e.printStackTrace();
				}
			}

			// The upgrade is attempted whether or not the address arrived; without it,
			// proxyRequest makes no change.
			if (OkHttpClient.Status.getStatus() == 1) {
				proxyRequest();
			}
		}
	}


	/**
	 * A one-shot check, run on its own thread, that calls proxyRequest only while the status is 1.
	 */
	private class proxyCheck implements Runnable {

		public proxyCheck() {
		}

		@Override
		public void run() {
			SpduLog.Logf(TAG, "[spdyCheck] - ");
			if (OkHttpClient.Status.getStatus() == 1) {
				proxyRequest();
			}
		}
	}
	
	@Override
	protected void netWorkChangeAction() {
		super.netWorkChangeAction();
		
		OkHttpClient.Property.getSpdcProxyAddr();
		try {
			Thread.sleep(1000*10);
		} catch (InterruptedException ignore) { 
		}
		
		
		OkHttpClient.Property.sendNetworkChangeSignal();
		proxyRequest();
	}
	
	/**
	 * CAS功能在WiFi模式下降级
	 * 该函数调用在CAS WiFi下保持开启状态
	 */
	public void enableInWIFIMode(){
		SpdcClient.enableSpdcUnderWifi = true;
	}
	
	/**
	 * CAS功能在WiFi模式下降级
	 * 该函数调用在CAS WiFi下关闭自动降级
	 */
	public void disableAutoDegrade(){
		HttpURLConnectionImpl.isCasAutoDegrade = false;
	}
	
	/**
	 * True only on Wi-Fi when enableInWIFIMode has not been called; true means requests go direct.
	 */
	protected boolean degradeToOriginHttpOrNot(){
		return !SpdcClient.enableSpdcUnderWifi && isWifiNetwork();
	}
	
	public String getSpdcProxyHost(){
		return spdcProxyHost;
	}
	
	public static String getAppId(){
		return appId;
	}
	
	@Override 
	public void close(){
		// The timer is cancelled before the superclass close, which stops further backoff runs.
		timer.cancel();
		super.close();
	}
}
