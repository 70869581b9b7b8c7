/*
 * Sends GET and POST requests through HttpURLConnection. It first tries a connection to an address
 * that HttpDNS resolved, then falls back to ordinary system DNS. The get and post methods build an
 * HttpRequest with the current User-Agent and the Config timeouts and retry count.
 * requestBaseHttpDNS judges the HttpDNS response; if that response is not accepted or the attempt
 * throws, it reports a downgrade type and repeats the request through requestBaseLocalDNS. Both
 * paths share addHttpHeaderParas for connection setup and httpRequest for writing the body and
 * reading the reply, and a socket timeout loops through checkRetry.
 */
package com.alibaba.sdk.android.media.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.media.core.Config;
import com.alibaba.sdk.android.util.HttpDNSUtils;
import com.alibaba.sdk.android.media.httpdns.HttpDNS;
import com.alibaba.sdk.android.media.httpdns.HttpDNSPolicy;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.ut.UTData;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * Guards init so that user agent setup and cache installation happen only on the first call,
     * even when several threads call at once.
     */
    private static AtomicBoolean initValue = new AtomicBoolean(false);

    public static void init(Context context){
        if(initValue.compareAndSet(false, true)){
            initUserAgent();
            disableConnectionReuseIfNecessary();
            // enable response cache
            try {
                // Switching to the application context keeps no reference to the caller's context;
                // the cache lives in a mediahttp folder under the app cache directory.
                context = context.getApplicationContext();
                File httpCacheDir = new File(context.getCacheDir(), "mediahttp");
                // HttpResponseCache is reached by reflection; where the class or its install
                // method is absent, the exception is swallowed and requests go uncached. The size
                // cap is 10 * 1024 * 1024 = 10485760 bytes.
                Class.forName("android.net.http.HttpResponseCache") //
                        .getMethod("install", File.class, long.class) //
                        .invoke(null, httpCacheDir, 10 * 1024 * 1024); // 10M
            } catch (Exception httpResponseCacheNotAvailable) {
            }
        }
    }

    /**
     * After initUserAgent runs, only the trailing Net %s placeholder is left, and getUserAgent
     * fills it for each request.
     */
    private static String mUserAgent = "ALIMEDIASDK_Android_TAE/%s (Android %s; Model %s; Net %s)";

    static {
        // getUserAgent fills only the network: the other values go in before the first request
        initUserAgent();
    }

    /**
     * Formats the SDK version, OS release and model into the first three placeholders, then
     * appends a fresh Net %s so the string stays a one-argument format; if formatting fails, the
     * previous value is kept and the error is logged.
     */
    public static void initUserAgent() {
        // 格式：ALIMEDIASDK_Android_TAE/<SDK版本> (Android <系统版本>; Model <机型>; Net <网络类型>)
        try {
            String templete = "ALIMEDIASDK_Android_TAE/%s (Android %s; Model %s;";
            String model = android.os.Build.MODEL;
            // Spaces in the model become underscores, so a model named Phone A 2 appears as
            // Phone_A_2; a null model gives an empty field.
            model = null == model ? "" : model.replace(" ", "_");
            mUserAgent = String.format(templete, Config.SDK_VERSION, android.os.Build.VERSION.RELEASE, model);
            mUserAgent += " Net %s)";
        } catch (Exception e) {
            MediaLog.printStack(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive below API 8.
        if (Build.VERSION.SDK_INT < 8) {
            // This system property is read by every HttpURLConnection in the process, not only by
            // this class's connections.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Reads the state NetUtils holds at the moment the request is built, so the Net field changes
     * from one request to the next; before NetUtils.init this is the NET_2G default.
     */
    private static String getUserAgent() {
        NetState nState = NetUtils.getNetState();
        return String.format(mUserAgent, nState.getFormat());
    }



    /**
     * GET never goes through HttpDNS, because connectionWithHttpDNS returns null for it, so GET
     * requests always use the system DNS path.
     */
    public static NetworkResponse get(String url) throws Exception {
        return requestBaseHttpDNS(createRequest(HttpRequest.Method.GET, url, null, null));
    }

    public static NetworkResponse get(String url, HashMap<String, String> headeMap) throws Exception {
        return requestBaseHttpDNS(createRequest(HttpRequest.Method.GET, url, headeMap, null));
    }

    public static NetworkResponse post(String uri) throws Exception {
        return post(uri, null, null);
    }

    public static NetworkResponse post(String uri, HashMap<String, String> headeMap) throws Exception {
        return post(uri, headeMap, null);
    }

    /**
     * A null entity sends a POST with no body; on API 19 and up the fixed streaming length is then
     * 0.
     */
    public static NetworkResponse post(String url, HashMap<String, String> headeMap, ByteArrayEntity entity) throws Exception {
        return requestBaseHttpDNS(createRequest(HttpRequest.Method.POST, url, headeMap, entity));
    }

    private static HttpRequest createRequest(HttpRequest.Method method, String url, HashMap<String, String> headers, ByteArrayEntity entity) {
        // The User-Agent is captured here, so a retry sends the network type that was current when
        // the request was created.
        HttpRequest request = new HttpRequest(method, url, headers, entity, getUserAgent(), Config.HTTP_READ_TIMEOUT,
                Config.HTTP_CONNECT_TIMEOUT, Config.HTTP_RETRY_COUNTS);
        return request;
    }

    /**
     * based on HttpDNS 执行指定请求,若出异常则降级为LocalDNS执行请求
     *
     * @param request
     *            指定请求基本参数. 如:超时, header, body等.{@link com.alibaba.sdk.android.media.utils.HttpRequest}
     * @return 返回请求到的数据:{@link com.alibaba.sdk.android.media.utils.NetworkResponse}
     * @throws Exception
     */
    private static NetworkResponse requestBaseHttpDNS(HttpRequest request) throws Exception {
        MediaLog.i(TAG, "Try to perform http request based on HttpDNS");
        // When the HttpDNS instance is null, no attempt is made on this path and no downgrade is
        // reported.
        HttpDNS httpDNSService = HttpDNS.getInstance();
        try {
            HttpURLConnection conn = connectionWithHttpDNS(request);

            if (null != httpDNSService && null != conn) {
                NetworkResponse responseHttpDNS = httpRequest(conn, request);
                // A 2xx status is accepted at once and marked as having used HttpDNS.
                if (responseHttpDNS.isOk()) {   // status code
                    responseHttpDNS.useHttpDNS = true;
                    return responseHttpDNS;
                }

                String responseBody = responseHttpDNS.getStrBody();
                // A non-2xx body that parses as a JSON object with a requestId key is also
                // returned as it is, with no fallback; for example, a 404 whose body is
                // {"requestId":"r1"}.
                if (existRequestId(responseBody)) { // requestID
                    responseHttpDNS.useHttpDNS = true;
                    return responseHttpDNS;
                }

                // 根据状态码通知HttpDNS降级
                if (responseHttpDNS.statusCode >= 300 && responseHttpDNS.statusCode < 600) {
                    // Any other status triggers a downgrade report and a second attempt below: 300
                    // to 599 report CODE_3X4X5X, and anything else, such as 100 or 600, reports
                    // UNKOWN.
                    httpDNSService.callbackDownGrading(HttpDNSPolicy.Type.CODE_3X4X5X);
                } else {
                    httpDNSService.callbackDownGrading(HttpDNSPolicy.Type.UNKOWN);
                }
            }
        } catch (Exception e) {
            // Any exception here, including a timeout rethrown after retries run out, is logged
            // and reported as HTTP_EXCEPTION instead of reaching the caller; only the system DNS
            // attempt below throws to the caller.
            String errorMessage = "[httpDNSRequest] - Exception occur: " + e.toString();
            MediaLog.e(TAG, errorMessage);
            if (null != httpDNSService) {
                httpDNSService.callbackDownGrading(HttpDNSPolicy.Type.HTTP_EXCEPTION);
            }
        }

        // Reached when HttpDNS was skipped, gave no connection, returned an unaccepted response or
        // threw; the same HttpRequest is then sent through the system resolver.
        return requestBaseLocalDNS(request);
    }

    /**
     * based on LocalDNS 执行指定请求
     *
     * @param request
     *            指定请求基本参数. 如:超时, header, body等.{@link com.alibaba.sdk.android.media.utils.HttpRequest}
     * @return 返回请求到的数据:{@link com.alibaba.sdk.android.media.utils.NetworkResponse}
     * @throws java.lang.Exception
     */
    private static NetworkResponse requestBaseLocalDNS(HttpRequest request) throws Exception {
        MediaLog.i(TAG, "Try to perform http request based on LocalDNS");

        HttpURLConnection conn = connectionWithLocalDNS(request);

        // A null connection gives a null response rather than an exception, so callers of get and
        // post must handle null.
        return null == conn ? null : httpRequest(conn, request);
    }


    /**
     * 抽出http请求过程
     * @param conn http请求参数
     * @param request 请求数据和相关参数
     * @return
     * @throws Exception
     */
    private static NetworkResponse httpRequest(HttpURLConnection conn, HttpRequest request) throws Exception {
        try {
            // add post params.
            if (HttpRequest.Method.POST == request.mMethod && request.mEntity != null) {
                // Length and type come from the entity and are set before the output stream is
                // opened, because request properties cannot change once the connection is
                // established.
                conn.setRequestProperty("Content-Length",
                        String.valueOf(request.mEntity.getContentLength()));
                conn.setRequestProperty("Content-Type", request.mEntity.getContentType().getValue());

                OutputStream outputStream = conn.getOutputStream();
                if (outputStream != null) {
                    try {
                        request.mEntity.writeTo(outputStream);
                    } finally {
                        // The stream is flushed and closed even when writeTo fails; the write
                        // error then propagates unless it is a socket timeout.
                        outputStream.flush();
                        outputStream.close();
                    }
                }
            }

            // Building the response sends the request if it has not gone yet and reads the status,
            // headers and body, so read timeouts also land in the catch below.
            return new NetworkResponse(conn);
        } catch (SocketTimeoutException e) {
            // check the retry count.
            return checkRetry(conn, request, e);
        }
    }

    /**
     * 基于HTTPDNS通道, 返回含ServerIP且通过设定HOST的HttpURLConnection
     *
     * @param request 请求参数
     * @return 可能含ServerIP且通过设定HOST的http连接
     * @throws Exception
     */
    private static HttpURLConnection connectionWithHttpDNS(HttpRequest request) throws Exception {
        HttpURLConnection conn = null;

        /* 1) check conditions */
        if (HttpRequest.Method.GET == request.mMethod) {
            // Only POST goes through HttpDNS; GET, HTTPS, a missing service and a detected proxy
            // all return null, which sends the request to system DNS.
            return null;
        }

        HttpDNS httpDNSService = HttpDNS.getInstance();
        if (null == httpDNSService) {
            return null;
        }

        String serverURL = request.mUrl;
        if (serverURL.startsWith("https")) {
            MediaLog.d(TAG, "Use https, downgrade to" + " local DNS.");
            return null;
        }

        if (httpDNSService.isProxyExist()){
            MediaLog.d(TAG, "Found proxy, downgrade to local DNS.");
            return null;
        }

        /* 2) resolve HostName */
        String serverIp = null;
        URL url = new URL(serverURL);
        String hostName = url.getHost();
        String utSessionID = UTAgent.sessionID();
        long startTime = System.currentTimeMillis();
        long endTime=0;
        String utMessage = "HttpDNS fail";
        // The report starts with failure values and switches to the success pair only once an IP
        // has been resolved.
        int code = 20201;
        try {
            // A resolve error is only logged: serverIp stays null, no connection is made, and the
            // caller falls back to system DNS.
            serverIp = httpDNSService.resolve(hostName);
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            MediaLog.e(TAG, "Resolve HostName Exception, " + "downgrade to local DNS. Message: " + e.getMessage());
        }
        /* 3) handle exception and create HttpURLConnection */
        if (serverIp != null) {
            try {
                utMessage = "HttpDNS success";
                code = 20210;
                url = new URL(serverURL.replaceFirst(hostName, serverIp));
                conn = (HttpURLConnection)url.openConnection();
                addHttpHeaderParas(conn, request);
                // The original name goes into the Host header, so the server still sees the
                // requested host while the socket goes to the IP. It is set after
                // addHttpHeaderParas, so it overrides any Host entry in the caller's headers.
                conn.setRequestProperty("Host", hostName);
            } catch (Exception ioe) {
                MediaLog.e(TAG, "HttpConnect base Httpdns IOException, downgrade to local DNS." + ioe.getMessage());
                // A failure while opening is reported here and conn stays null, so
                // requestBaseHttpDNS falls back without reporting a second time.
                httpDNSService.callbackDownGrading(HttpDNSPolicy.Type.HTTP_EXCEPTION);
            }
        }
        // A timing report is sent for every attempt that reached resolution, whether it succeeded
        // or not.
        UTData utData = new UTData("httpDNS");
        utData.putCommonProperties(endTime - startTime, code, utMessage, startTime, utSessionID);
        utData.putHttpDNSProperties(hostName);
        UTAgent.report(utData);
        return conn;
    }

    @SuppressLint("NewApi")
    private static void addHttpHeaderParas(HttpURLConnection conn, HttpRequest request) throws Exception {
        // Sets method, timeouts, streaming mode and headers; this must run before the connection
        // is opened, because these settings cannot change after connecting.
        conn.setDoInput(true);

        // add post params.
        conn.setReadTimeout(request.mReadTimeout);
        if (HttpRequest.Method.POST == request.mMethod) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The long overload of setFixedLengthStreamingMode exists only from API 19, hence this
            // check and the NewApi suppression; older versions stream the body in 128-byte chunks
            // without a declared length.
            if (Build.VERSION.SDK_INT >= 19){
                conn.setFixedLengthStreamingMode(request.mEntity != null ? request.mEntity.getContentLength() : 0L);
            } else{
                conn.setChunkedStreamingMode(128);
            }
        }
        // Caching is turned off for each connection, so the response cache installed by init does
        // not serve these requests.
        conn.setUseCaches(false);
        conn.setRequestMethod(request.mMethod.format);
        conn.setConnectTimeout(request.mConnectTimeout);

        // add user agent
        if(!TextUtils.isEmpty(request.mUserAgent)){
            conn.setRequestProperty("User-Agent", request.mUserAgent);
        }

        // add header to the connection.
        if (request.mHeaders != null) {
            // Caller headers are set last, so they replace any User-Agent, Connection or other
            // property of the same name set above.
            for (Map.Entry<String, String> entry : request.mHeaders.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 基于LocalDNS通道, 返回HttpURLConnection
     *
     * @param request 请求参数
     * @return http连接
     * @throws Exception
     */
    private static HttpURLConnection connectionWithLocalDNS(HttpRequest request) throws Exception {
        HttpURLConnection conn;


        // a host that the app's settings map is reached at the address they give
        conn = HttpDNSUtils.getHttpURLConnection(request.mUrl, null);
        // The system DNS connection gets the same setup as the HttpDNS one, so both paths send the
        // same method, timeouts and headers.
        addHttpHeaderParas(conn, request);

        return conn;
    }

    /**
     * 检测响应内容是否为含有requestId字段的JSON
     *
     * @param jsonStr
     *            服务器响应体
     * @return 含有requestId返回true,否则返回false
     */
    private static boolean existRequestId(String jsonStr) {
        // 响应内容为空
        if (null == jsonStr || 0 == jsonStr.length()) {
            return false;
        }

        try {
            // Only a JSON object counts; an array, plain text or malformed body ends in the
            // JSONException branch and returns false.
            JSONObject jsonObj = new JSONObject(jsonStr);
            return jsonObj.has("requestId");
        } catch (JSONException e) {
            /* 响应内容无法解析为JSON */
            return false;
        }
    }

    /**
     *检查是否需要重试
     * @param conn
     * @param request
     * @param e
     * @return
     * @throws Exception
     */
    private static NetworkResponse checkRetry(HttpURLConnection conn, HttpRequest request, Exception e) throws Exception {
        // A retry opens a new HttpURLConnection to the same URL. When no retry is allowed, the
        // original timeout is rethrown.
        if (request.isNeedRetry()) {
            conn.disconnect();
            // The retry reuses the timed-out connection's own URL, so a request that timed out on
            // an HttpDNS address retries that same address, not the host name.
            HttpURLConnection retryConn = (HttpURLConnection) conn.getURL().openConnection();
            addHttpHeaderParas(retryConn, request);
            String hostName = new URL(request.mUrl).getHost();
            // The Host header is restored only when the URL carries an address other than the
            // request's host, as it does for HttpDNS connections.
            if (!hostName.equals(retryConn.getURL().getHost())) {
                retryConn.setRequestProperty("Host", hostName);
            }
            // Recursion through httpRequest brings a retry that times out again back to this
            // method; isNeedRetry on the request decides when it stops.
            return httpRequest(retryConn, request);
        } else {
            throw e;
        }
    }

}
