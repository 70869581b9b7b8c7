/*
 * Static configuration for the resolve service: app id, server address, port and a clock offset,
 * all guarded by the class lock. getServerUrl builds the GET resolve URL from these values.
 * getRequestHeaders signs the same version, app id, timestamp and host list with HMAC-SHA1, using
 * a token fetched from the token service. getServerHost switches from the configured IP to the
 * hostname once HttpDnsArgs reports enough failures. setServerTime and getCurrentTimeSeconds keep
 * timestamps aligned with server time.
 */
package com.alibaba.sdk.android.httpdns.config;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;
import com.alibaba.sdk.android.httpdns.util.HttpDnsTools;
import com.alibaba.sdk.android.httpdns.util.Security;
import com.alibaba.sdk.android.tds.FederationToken;
import com.alibaba.sdk.android.tds.TDSService;
import com.alibaba.sdk.android.tds.config.TDSServiceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 服务器配置
 */
public class ServerArgs {
    /**
     * Null until updateServerArgs or turnOnTestMode assigns it; both the URL and the signature
     * embed it as it stands.
     */
    private static String appId = null;
    private static final String version = "1";
    public static final String serverIpConfig = "140.205.143.143";
    /**
     * Starts at the default address, and only turnOnTestMode replaces it.
     */
    private static String serverIp = serverIpConfig;
    private final static String serverHost = "httpdns.aliyuncs.com";
    private static String port = "80";

    /**
     * tds 数据
     */
    public static final long tdsTokenRetryIntervalMs = 500;
    public static final long tdsTokenRetryTimes = 10;

    /**
     * Seconds to add to the local clock to get server time; zero until setServerTime runs.
     */
    private static long timeEquationSeconds = 0;
    /**
     * 校准服务器时间
     */
    public static final String timeErrorValue = "RequestTimeTooSkewed";

    /**
     * json返回的错误码key
     */
    public static final String errorCodeKey = "code";

    /**
     * Stored once by init; later calls keep the first context.
     */
    private static Context context;

    /**
     * Looked up once at class initialization and shared by every token request below.
     */
    private static TDSService tdsService = (TDSService) AlibabaSDK.getService(TDSService.class);
    /**
     * 初始化
     */
    public static synchronized void init(Context appContext) {
        // A token is requested on every call, ahead of the already-initialized check, and the
        // result is discarded here.
        tdsService.distributeToken(TDSServiceType.HTTPDNS_TOKEN);
        if (context != null) {
            return;
        }
        context = appContext;
    }

    /**
     * 更新appid
     */
    public static synchronized boolean updateServerArgs() {
        FederationToken federationToken;
        // Up to 10 attempts, waiting tdsTokenRetryIntervalMs through HttpDnsTools.threadWait
        // between them; the class lock is held throughout, so the other synchronized methods here
        // wait too.
        for (int i = 0; i < tdsTokenRetryTimes; i++) {
            federationToken = tdsService.distributeToken(TDSServiceType.HTTPDNS_TOKEN);
            if (federationToken != null) {
                appId = federationToken.getAppId();
                HttpDnsLog.Logi("httpdns_ServerArgs", "appid = " + appId);
                return true;
            }
            HttpDnsTools.threadWait(tdsTokenRetryIntervalMs);
        }
        return false;
    }

    public static final String TAG = "httpdns_ServerArgs";

    /**
     * 获得当前服务器时间
     */
    public static synchronized long getCurrentTimeSeconds() {
        // Whole-second local time shifted by the offset; local 1000 s with an offset of 30 gives
        // 1030.
        return (System.currentTimeMillis() / 1000) + timeEquationSeconds;
    }

    /**
     * 设置测试模式，调试模式下调用
     *
     * @param serverIp 服务器Ip
     * @param port     服务器端口
     * @param appId    服务器app id
     */
    public static synchronized void turnOnTestMode(String serverIp, String port, String appId) {
        // Empty or null arguments keep the current value, so callers can override only the fields
        // they pass.
        if (!HttpDnsTools.isEmptyOrNull(appId)) {
            ServerArgs.appId = appId;
        }
        if (!HttpDnsTools.isEmptyOrNull(serverIp)) {
            ServerArgs.serverIp = serverIp;
        }
        if (!HttpDnsTools.isEmptyOrNull(port)) {
            ServerArgs.port = port;
        }
    }

    /**
     * 后台请求Url，用于解析域名，这个消息Url是Get方式的
     *
     * @param urls      请求域名列表
     * @param timestamp 发起请求的时间戳
     * @return 请求的Url
     */
    public static synchronized String getServerUrl(ArrayList<String> urls, long timestamp) {
        StringBuilder url = new StringBuilder();
        url.append("http://").append(getServerHost()).append(":").append(port).append("/resolve?host=")
                .append(getHost(urls)).append("&version=").append(version).append("&appid=")
                .append(appId).append("&timestamp=").append(timestamp);
        return url.toString();
    }

    /**
     * The signed string concatenates version, appId, timestamp, comma-joined hosts and the
     * security token with no separators, for example "1"+"app"+ts+"a.com,b.com"+token. It is sent
     * as HTTPDNS <accessKeyId>:<signature>.
     */
    public static synchronized HashMap<String, String> getRequestHeaders(ArrayList<String> hosts, long timestamp) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // A fresh token is fetched on each call; when none is returned, each token-derived part is
        // replaced by an empty string.
        FederationToken federationToken = tdsService.distributeToken(TDSServiceType.HTTPDNS_TOKEN);
        StringBuilder builder = new StringBuilder();
        builder.append(version).append(appId).append(timestamp).append(getHost(hosts)).append(federationToken == null ? "" : federationToken.getSecurityToken());
        headers.put("Authorization", "HTTPDNS " + (federationToken == null ? "" : federationToken.getAccessKeyId()) + ":" +
                Security.getHmacSHA1(builder.toString(), federationToken == null ? "" : federationToken.getAccessKeySecret()));
        headers.put("X-HTTPDNS-Security-Token", federationToken == null ? "" : federationToken.getSecurityToken());
        HttpDnsLog.Logd(TAG, "headers : " + headers.keySet().toString());
        return headers;
    }

    /**
     * Null yields an empty string; otherwise items are joined with commas and no trailing comma,
     * so [a, b] gives "a,b".
     */
    private static String getHost(ArrayList<String> urls) {
        if (urls == null) {
            return "";
        }
        StringBuilder host = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            if (i > 0) {
                host.append(",");
            }
            host.append(urls.get(i));
        }
        return host.toString();
    }

    /**
     * 获取服务器时间的Url，是Get方式
     */
    public static synchronized String getTimestampUrl() {
        // Uses the same host selection and port as the resolve URL, so it follows the
        // IP-to-hostname switch too.
        StringBuilder url = new StringBuilder();
        url.append("http://").append(getServerHost()).append(":").append(port).append("/")
                .append("timestamp");
        return url.toString();
    }

    /**
     * 设置服务器时间
     */
    public static synchronized void setServerTime(final long seconds) {
        // Stores the difference rather than the time; server 1030 s against local 1000 s stores
        // 30, which getCurrentTimeSeconds adds back.
        timeEquationSeconds = seconds - (System.currentTimeMillis() / 1000);
    }

    public static synchronized String getServerHost() {
        // Fourteen or more recorded failures send requests to the hostname instead of the IP.
        if (HttpDnsArgs.getInstance().isConnectByHost()) {
            HttpDnsLog.Logi(TAG, "Connect by host.");
            return serverHost;
        }
        return serverIp;
    }

}
