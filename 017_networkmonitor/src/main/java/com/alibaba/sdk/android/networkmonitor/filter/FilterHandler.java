/*
 * Decides, per URL, whether the network monitor intercepts a request and whether it traces it. It
 * does this by matching the URL against two rule lists: a white list and a trace list. The
 * singleton constructor loads the last cached rule JSON from SharedPreferences and parses it.
 * updateRules posts signed appId and timestamp parameters to the rule service, parses the reply
 * the same way, and caches the raw reply only when parsing reports success. Both query methods
 * return false until the manager is initialized, and a list that was never filled matches nothing.
 * setUseHttp and setHost only affect later calls to updateRules.
 */
package com.alibaba.sdk.android.networkmonitor.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManager;
import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManagerImpl;
import com.alibaba.sdk.android.networkmonitor.utils.Md5Utils;
import com.alibaba.sdk.android.networkmonitor.utils.NetworkLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterHandler {

    /**
     * scheme and host are read only when updateRules builds its URL, so changing them has no
     * effect on rules already loaded.
     */
    private String scheme = "https://";
    private String host = "setting-emas.aliyuncs.com";
    /**
     * Stays null until a parse yields a non-empty whiteList array, and shouldIntercept returns
     * false for every URL until then; volatile so a list swapped in by updateRules on one thread
     * is seen by callers on other threads.
     */
    private volatile List<String> whiteList;
    /**
     * Filled once in the constructor; a URL containing any of these hosts is never intercepted,
     * even when a white list rule would match it.
     */
    private final List<String> excludedHosts = new ArrayList<>();
    /**
     * Same lifecycle as whiteList, but read only by shouldTrace.
     */
    private volatile List<String> traceList;

    /**
     * The JVM runs class initialization once and under a lock, so the instance is created lazily
     * on the first getInstance call, without explicit locking.
     */
    private static class InstanceHolder {
        private static FilterHandler INSTANCE = new FilterHandler();
    }

    public static FilterHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Any failure to reach the context leaves filterData null, and parseRules then returns false
     * for empty input, so both lists stay null and nothing is intercepted until updateRules
     * succeeds.
     */
    private FilterHandler() {
        excludedHosts.add("adash-emas.cn-hangzhou.aliyuncs.com");
        String filterData = null;
        try {
            // A failed cast or a null context throws here and is swallowed by the Throwable catch.
            Context context = ((NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance()).getContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("emas_network", Context.MODE_PRIVATE);
            filterData = sharedPreferences.getString("filter", "");
        } catch (Throwable ignored) {
        }
        try {
            // A cached value that is corrupt or has success false leaves both lists null, the same
            // outcome as having no cache.
            parseRules(filterData);
        } catch (JSONException ignored) {
            // parse failed
        }
    }

    /**
     * A null or empty list leaves the current rules in place, so an empty array in a reply does
     * not clear rules loaded earlier.
     */
    private void replaceWhiteList(List<String> whiteList) {
        if (whiteList != null && !whiteList.isEmpty()) {
            // A filled copy-on-write list is swapped in whole, so the shouldIntercept loop never
            // sees it half replaced.
            this.whiteList = new CopyOnWriteArrayList<>(whiteList);
        }
    }

    /**
     * Same rule as replaceWhiteList: only a non-empty list replaces the trace rules.
     */
    private void replaceTraceList(List<String> traceList) {
        if (traceList != null && !traceList.isEmpty()) {
            this.traceList = new CopyOnWriteArrayList<>(traceList);
        }
    }

    // A rule wrapped in slashes is a regex; any other rule is a substring match.
    private boolean matchesRule(String rule, String url) {
        try {
            return rule.startsWith("/") && rule.endsWith("/") ?
                    Pattern.matches(rule.substring(1, rule.lastIndexOf('/')), url) :
                    url.trim().contains(rule.trim());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the next updateRules request picks up the new scheme.
     */
    public void setUseHttp(boolean useHttp) {
        this.scheme = useHttp ? "http://" : "https://";
    }

    /**
     * Inserted verbatim between the scheme and "/api/v1/rule/urlfilter", so it must be a bare host
     * name with no scheme.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Checks run in a fixed order: initialization, then excluded hosts, then an empty white list,
     * then the rules. The first matching rule decides, and every exit logs its result.
     */
    public boolean shouldIntercept(String url) {
        NetworkMonitorManagerImpl networkMonitorManager = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        if (!networkMonitorManager.isInitialized()) {
            NetworkLog.debug("FilterHandler", url + " need intercept:" + false);
            return false;
        }
        if (excludedHosts != null && !excludedHosts.isEmpty()) {
            for (String excludeHost : excludedHosts) {
                // A plain substring test on the trimmed URL, run before the white list so that
                // exclusion always wins.
                if (url.trim().contains(excludeHost)) {
                    NetworkLog.debug("FilterHandler", url + " need intercept:" + false);
                    return false;
                }
            }
        }
        if (whiteList == null || whiteList.isEmpty()) {
            NetworkLog.debug("FilterHandler", url + " need intercept:" + false);
            return false;
        }
        boolean match = false;
        // The for-each reads the field once and walks a copy-on-write snapshot, so a concurrent
        // replacement does not disturb a loop already running.
        for (String matcher : whiteList) {
            match = matchesRule(matcher, url);
            if (match) {
                break;
            }
        }
        NetworkLog.debug("FilterHandler", url + " need intercept:" + match);
        return match;
    }

    /**
     * Works like shouldIntercept but uses traceList and skips the host exclusion; the
     * not-initialized exit also writes no log.
     */
    public boolean shouldTrace(String url) {
        NetworkMonitorManagerImpl networkMonitorManager = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        if (!networkMonitorManager.isInitialized()) {
            return false;
        }
        if (traceList == null || traceList.isEmpty()) {
            NetworkLog.debug("FilterHandler", url + " need trace:" + false);
            return false;
        }
        boolean match = false;
        for (String matcher : traceList) {
            match = matchesRule(matcher, url);
            if (match) {
                break;
            }
        }
        NetworkLog.debug("FilterHandler", url + " need trace:" + match);
        return match;
    }

    /**
     * Builds "appId=<id>&timestamp=<ms>&sign=<md5>". The sign is taken over
     * "appId=<id>&timestamp=<ms>&" plus the MD5 of the secret, so the secret itself is never sent.
     * The timestamp is read once, so the signed string and the sent string agree.
     */
    private String buildSignedParams(String appId, String appSecret) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("appId=").append(appId).append("&timestamp=").append(System.currentTimeMillis());
        String sign = Md5Utils.md5HexOrDefault(
                (stringBuilder.toString() + "&" + encodeForSign(appSecret)).getBytes()
        );
        // Example: appId "a1" at timestamp 1000 yields "appId=a1&timestamp=1000&sign=<hex>", which
        // updateRules sends as the raw POST body.
        stringBuilder.append("&sign=").append(sign);
        return stringBuilder.toString();
    }

    /**
     * Hashes the bytes in the platform default charset; a null input throws NullPointerException,
     * which ends in updateRules' Throwable catch.
     */
    private String encodeForSign(String input) {
        return Md5Utils.md5Hex(input.getBytes());
    }

    /**
     * Returns false for empty input or success false, and throws JSONException for malformed JSON
     * or a missing "success" or "data" key. Both arrays are fully read before either list is
     * replaced, so a bad element leaves both old lists in place. It still returns true when both
     * arrays are absent.
     */
    private boolean parseRules(String save) throws JSONException {
        if (TextUtils.isEmpty(save)) {
            NetworkLog.debug("Filter", "empty filter rules");
            return false;
        }
        JSONObject jsonObject = new JSONObject(save);
        boolean success = jsonObject.getBoolean("success");
        if (!success) {
            NetworkLog.debug("Filter", "errorCode:" + jsonObject.optString("errorCode") + ", errorMsg:" + jsonObject.optString("errorMsg"));
            return false;
        }
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray whiteListJson = data.optJSONArray("whiteList");
        List<String> whiteList = null;
        if (whiteListJson != null) {
            whiteList = new ArrayList<>();
            for (int i = 0; i != whiteListJson.length(); ++i) {
                whiteList.add(whiteListJson.getString(i));
            }
        }
        JSONArray traceListJson = data.optJSONArray("traceIdList");
        List<String> traceList = null;
        if (traceListJson != null) {
            traceList = new ArrayList<>();
            for (int i = 0; i != traceListJson.length(); ++i) {
                traceList.add(traceListJson.getString(i));
            }
        }
        // Each list is replaced independently, so a reply can update one list and keep the other.
        replaceWhiteList(whiteList);
        replaceTraceList(traceList);
        return true;
    }

    /**
     * Does blocking I/O with 20-second connect and read timeouts, so callers must run it off the
     * main thread. No exception escapes; any failure is only logged, and the rules and cache stay
     * as they were unless parseRules succeeds.
     */
    public void updateRules(String appId, String appSecret) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        DataOutputStream out = null;
        try {
            URL url = new URL(scheme + host + "/api/v1/rule/urlfilter");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.connect();
            out = new DataOutputStream(conn.getOutputStream());
            String params = buildSignedParams(appId, appSecret);
            out.write(params.getBytes("UTF-8"));
            out.flush();
            // For HTTP error statuses getInputStream throws IOException, so an error body is never
            // parsed.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON parsing does not need, so joining lines
            // without separators keeps the text valid.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String save = builder.toString();
            boolean success = parseRules(save);
            NetworkLog.debug("FilterHandler", "update filter " + (success ? "success" : "failed"));
            // Only a reply with success true is cached, so a failed reply keeps the last good
            // rules available for the next start.
            if (success) {
                NetworkMonitorManagerImpl networkMonitorManager = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
                Context context = networkMonitorManager.getContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("emas_network", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("filter", save);
                // apply writes asynchronously under the same "filter" key that the constructor
                // reads.
                editor.apply();
            }
        } catch (MalformedURLException e) {
            NetworkLog.debug("FilterHandler", e.getMessage());
        } catch (IOException e) {
            NetworkLog.debug("FilterHandler", e.getMessage());
        } catch (JSONException e) {
            NetworkLog.debug("FilterHandler", e.getMessage());
        } catch (Throwable e) {
            NetworkLog.debug("FilterHandler", e.getMessage());
        } finally {
            // Each close failure is ignored so the remaining resources are still released; the
            // connection is disconnected last.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {

                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
