/*
 * Fetches service settings from a remote config endpoint with one JSON POST per call and turns the
 * reply into SettingEntry objects keyed by service name. loadConfigs opens the connection and
 * writes the body from buildRequestBody. That body signs a fixed-order query string of the request
 * fields with the inherited app secret through SignatureUtils. A 200 reply goes to parseResponse.
 * Scheme, host and SDK version are read each time a request is built, so setters must run before
 * loadConfigs to take effect. Failures are logged and reported as null.
 */
package com.alibaba.sdk.android.settingservice.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.logger.ILog;
import com.alibaba.sdk.android.settingservice.SettingServiceLog;
import com.alibaba.sdk.android.settingservice.impl.SettingEntry;
import com.alibaba.sdk.android.settingservice.crypto.SignatureUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络加载器
 */
public class NetworkConfigLoader extends ConfigLoader {

    private static final ILog LOG = SettingServiceLog.getLogger("NetworkLoader");

    private String scheme = "https://";
    private String host = "setting-emas.aliyuncs.com";
    /**
     * Empty by default, and sent as is in both the signed string and the JSON body.
     */
    private String sdkVersion = "";

    public NetworkConfigLoader(String appId, String sdkId) {
        super(appId, sdkId);
    }

    /**
     * 设置SDK版本号
     * @param sdkVersion versionName
     */
    public void setSdkVersion(String sdkVersion) {
        // Null or empty input keeps the previous value.
        if (!TextUtils.isEmpty(sdkVersion))
            this.sdkVersion = sdkVersion;
    }

    /**
     * 设置网络请求地址
     * @param host 网络请求地址
     */
    public void setHost(String host) {
        // Read when each request is built, between the scheme and the fixed /api/v1/config path.
        this.host = host;
    }

    /**
     * 设置是否使用Http链接
     * @param useHttp true使用http://，否则使用https://
     */
    public void setUseHttp(boolean useHttp) {
        this.scheme = useHttp ? "http://" : "https://";
    }

    @Override
    public Map<String, SettingEntry> loadConfigs(Context context, Set<String> services) {

        if (context == null)
            return null;

        HttpURLConnection conn = null;
        DataOutputStream output = null;
        BufferedReader br = null;

        String urlString = scheme + host + "/api/v1/config";

        try {

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/json");
            // The body is written on the same connection after connect; getResponseCode then waits
            // for the reply, bounded by the 20-second read timeout.
            conn.connect();

            // 发送请求
            output = new DataOutputStream(conn.getOutputStream());
            // If building the JSON fails, buildRequestBody returns an empty string, and that empty
            // body is still posted.
            String data = buildRequestBody(context, services);
            output.write(data.getBytes("UTF-8"));
            output.flush();

            // Only HTTP 200 is parsed; any other code is logged at debug level and the method
            // returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 接收服务器的返回提示
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line = null;
                StringBuilder builder = new StringBuilder();
                // readLine strips line breaks, so lines are joined with no separator before JSON
                // parsing.
                while ((line = br.readLine()) != null)
                    builder.append(line);
                return parseResponse(builder.toString());
            } else {
                LOG.d("code: " + conn.getResponseCode());
            }
        } catch (MalformedURLException e) {
            LOG.w("query failed", e);
        } catch (IOException e) {
            LOG.w("query failed", e);
        } catch (JSONException e) {
            LOG.w("query failed", e);
        } catch (Throwable e) {
            // Catches Throwable after the specific types, so runtime errors in building or parsing
            // also end in a logged null result.
            LOG.w("query failed", e);
        } finally {
            // Streams are closed in reverse order of opening, and a close failure is logged
            // without skipping the later steps.
            closeQuietly(br);
            closeQuietly(output);
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    /**
     * 解析返回的数据
     */
    private Map<String, SettingEntry> parseResponse(String data) throws JSONException {
        // Expects {"data":{"appConf":[{"service":...,"conf":{...},"ttl":...}]}}; a missing data or
        // appConf throws JSONException, which loadConfigs turns into null.
        JSONObject jsonObject = new JSONObject(data);
        JSONObject dataObject = jsonObject.getJSONObject("data");
        JSONArray appConfObject = dataObject.getJSONArray("appConf");
        // One timestamp, taken before the loop, is shared by every entry from the same reply.
        long startTime = System.currentTimeMillis();
        Map<String, SettingEntry> map = new HashMap<String, SettingEntry>();
        for (int i = 0; i != appConfObject.length(); ++i) {
            JSONObject confObject = appConfObject.getJSONObject(i);
            String service = confObject.optString("service");
            JSONObject conf = confObject.optJSONObject("conf");
            // Items with no service name or with a missing or empty conf object are skipped; a
            // repeated service name keeps the later item.
            if (!TextUtils.isEmpty(service) && conf != null && conf.length() > 0) {
                SettingEntry entry = new SettingEntry(service, 2);
                // The server sends ttl in seconds, so 300 becomes 300000 ms; a missing ttl gives
                // 0, and FileCacheLoader does not persist such entries.
                entry.ttl = confObject.optLong("ttl") * 1000;         // 单位秒
                entry.conf = conf;
                entry.startTime = startTime;
                map.put(service, entry);
            }
        }
        return map;
    }

    /**
     * 构造POST数据包
     */
    private String buildRequestBody(Context context, Set<String> services) {

        StringBuilder builder = new StringBuilder();
        String appVersion = getAppVersion(context);
        long timestamp = System.currentTimeMillis();
        String serviceString = joinServices(services);

        // Fields are listed in alphabetical key order joined by &, e.g.
        // "appId=x@android&appVersion=1.0&...". The JSON body carries the same values plus sign,
        // so the two forms must change together.
        builder.append("appId=").append(appId).append("@android")
                .append("&appVersion=").append(appVersion)
                .append("&osType=").append("ANDROID")
                .append("&osVersion=").append(Build.VERSION.SDK_INT)
                .append("&sdkId=").append(sdkId)
                .append("&sdkVersion=").append(sdkVersion)
                .append("&service=").append(serviceString)
                .append("&timestamp=").append(timestamp);
        // A null or empty app secret makes sign return null, and JSONObject.put with a null value
        // removes the key, so "sign" is then absent from the body.
        String signature = SignatureUtils.sign(builder.toString(), appSecret);

        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("appId", appId + "@android");
            requestParams.put("appVersion", appVersion);
            requestParams.put("osType", "ANDROID");
            requestParams.put("osVersion", Build.VERSION.SDK_INT);
            requestParams.put("sdkId", sdkId);
            requestParams.put("sdkVersion", sdkVersion);
            requestParams.put("service", serviceString);
            requestParams.put("timestamp", timestamp);
            requestParams.put("sign", signature);
            return requestParams.toString();
        } catch (JSONException e) {
            LOG.w("getBody failed.", e);
        }
        return "";
    }

    private String getAppVersion(Context context) {
        String version;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Any lookup failure falls back to an empty string; a null versionName is passed on as
            // is.
            version = info.versionName;
        } catch (Exception e) {
            LOG.w("getAppVersion failed.", e);
            version = "";
        }
        return version;
    }

    private String joinServices(Set<String> services) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String service : services) {
            builder.append(service);
            // A comma goes only between items: {"a","b"} gives "a,b" and an empty set gives "".
            // The order follows the set's iteration order.
            if ((++i) != services.size()) {
                builder.append(',');
            }
        }
        return builder.toString();
    }

    private void closeQuietly(Closeable closeable) {
        // Null is accepted so the finally block can pass streams that were never opened.
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.w("closeSafely failed.", e);
        }
    }

}
