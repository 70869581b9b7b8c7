/*
 * Moves resolver JSON between the server, the local cache file and the cache table.
 * answerJsonReslove parses a reply shaped {"dns":[{"host","ttl","ips":[{"ip"}]}]} and stores each
 * host's valid IPs with an absolute expiry. It passes every requested host missing from the reply
 * to removeServerErrorHostToEmpty and, after a processed reply or a parse error, wakes threads
 * blocked in SynchronousWaitTool. buildJsonFromLocal works the other way, wrapping the table's
 * export under "dns". getErrorCode and processTimestamp read error and server-time replies, and
 * the latter feeds ServerArgs' clock offset.
 */
package com.alibaba.sdk.android.httpdns.util;

import com.alibaba.sdk.android.httpdns.HttpDnsOrigin;
import com.alibaba.sdk.android.httpdns.cache.HttpDnsCacheTable;
import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.httpdns.config.ServerArgs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 和json消息的处理
 */
public class JsonTools {

    /**
     * 构造Json字符串通过寻找本地缓存
     *
     * @return json字符串
     */
    public static String buildJsonFromLocal() {
        HttpDnsCacheTable httpDnsCacheTable = HttpDnsCacheTable
                .getInstance();
        JSONObject rootObject = new JSONObject();
        try {
            JSONArray array = httpDnsCacheTable.buildJsonFromTable();
            // A null export leaves the root empty, and the length check turns that into an empty
            // string rather than "{}".
            if (array != null) {
                rootObject.put("dns", array);
            }
            if (rootObject.length() <= 0) {
                return "";
            }
            return rootObject.toString();
        } catch (Exception e) {
            HttpDnsLog.Loge("httpdns",
                    "build Json From local failed " + e.getMessage());
        }
        return "";
    }

    /**
     * 解析Json 消息并将其写入cache内
     *
     * @param answer 待解析的Json消息
     * @param source 消息的来源
     */
    public static void answerJsonReslove(String answer, String source, ArrayList<String> requestHosts) {
        HttpDnsCacheTable cacheTable = HttpDnsCacheTable
                .getInstance();
        long now = 0;
        // Null or empty input returns before any cache change or wake-up.
        if (answer == null || answer.isEmpty()) {
            return;
        }
        now = System.currentTimeMillis();
        HttpDnsLog.Logd("httpdns", "from " + source + ", json is : " + answer);
        JSONObject jsonHosts;
        try {
            // The cast throws when the reply is valid JSON but not an object, such as an array;
            // the catch below treats that like any parse failure.
            jsonHosts = (JSONObject) new JSONTokener(answer).nextValue();
            if (jsonHosts == null) {
                cacheTable.removeServerErrorHostToEmpty(requestHosts);
                return;
            } // 解析域名
            JSONArray dnsArray = jsonHosts.optJSONArray("dns");
            if (dnsArray == null) {
                cacheTable.removeServerErrorHostToEmpty(requestHosts);
                return;
            }
            for (int i = 0; i < dnsArray.length(); i++) {
                JSONObject jsonObject = dnsArray.optJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                String hostName = jsonObject.optString("host");
                if (hostName == null) {
                    continue;
                }
                // The caller's list is changed in place: hosts found in the reply are removed, so
                // what remains are the requested hosts the server left out.
                if (requestHosts != null) {
                    requestHosts.remove(hostName);
                }
                // 解析ttl
                long ttl = 0;
                // optInt gives 0 for a missing ttl, making the expiry equal to now; ttl 60
                // received at now=1,000,000 ms gives 1,060,000. A negative ttl leaves the expiry
                // at 0.
                int httpTtl = jsonObject.optInt("ttl");
                if (httpTtl >= 0) {
                    ttl = (httpTtl) * 1000;
                    ttl += now;
                }
                // 解析ip
                JSONArray ips = jsonObject.optJSONArray("ips");
                // A record with no ips array marks the host empty and stores nothing for it.
                if (ips == null) {
                    cacheTable.removeHostFromQueryToEmpty(hostName);
                    continue;
                }
                int m = ips.length();
                ArrayList<HttpDnsOrigin> originList = new ArrayList<HttpDnsOrigin>();

                for (int j = 0; j < m; ++j) {

                    JSONObject jsonHost = ips.optJSONObject(j);
                    if (jsonHost == null) {
                        continue;
                    }
                    String answerHost = jsonHost.optString("ip");
                    // Entries rejected by HttpDnsTools.isLogicIP are dropped one at a time, so one
                    // bad address does not discard the whole record.
                    if (answerHost == null || !HttpDnsTools.isLogicIP(answerHost)) {
                        continue;
                    }
                    // 解析ip
                    HttpDnsOrigin entity = new HttpDnsOrigin(answerHost, ttl);
                    originList.add(entity);
                }
                // When no address survives, the host is marked empty and then still passed to
                // addOriginListToCache with the empty list.
                if (originList.size() == 0) {
                    cacheTable.removeHostFromQueryToEmpty(hostName);
                }
                if (originList.size() >= 0) {
                    cacheTable.addOriginListToCache(hostName, originList);
                }
            }
            // The remaining requested hosts, those absent from the reply, are handed to the cache
            // here.
            cacheTable.removeServerErrorHostToEmpty(requestHosts);
        } catch (Exception e) {
            // A parse failure hands over every still-unmatched requested host and counts once
            // toward HttpDnsArgs' failure limit.
            cacheTable.removeServerErrorHostToEmpty(requestHosts);
            HttpDnsArgs.getInstance().failCountInc();
            if (HttpDnsLog.isEnable()) {
                e.printStackTrace();
            }
        }
        // Reached both after a processed reply and after a caught exception, so waiting threads
        // are released in either case.
        SynchronousWaitTool.notifyAllWaitThread();
        return;
    }

    /**
     * 得到服务器Json返回中的错误码
     *
     * @return 错误码的错误内容
     */
    public static String getErrorCode(String answer) {
        JSONObject jsonErrorCode = null;
        try {
            // Malformed JSON and a non-object value both leave jsonErrorCode null, which returns
            // an empty string.
            jsonErrorCode = (JSONObject) new JSONTokener(answer).nextValue();
        } catch (JSONException e) {
            HttpDnsLog.printStackTrace(e);
        } catch (ClassCastException e) {
            HttpDnsLog.printStackTrace(e);
        }
        if (jsonErrorCode == null) {
            return "";
        }
        // optString returns an empty string when the code key is absent.
        return jsonErrorCode.optString(ServerArgs.errorCodeKey);
    }

    /**
     * 处理服务器返回的时间戳，同步服务器时间
     *
     * @param answer 收到的日期
     */
    public static void processTimestamp(String answer) {
        if (answer != null) {
            HttpDnsLog.Logi("httpdns", "server time : " + answer.toString());
            long seconds = -1;
            try {
                // trim tolerates surrounding whitespace; text that is not a whole number leaves
                // seconds at -1, and it is ignored.
                seconds = Long.parseLong(answer.trim());
            } catch (NumberFormatException e) {
                HttpDnsLog.printStackTrace(e);
            }
            // Zero or negative values are never taken as server time.
            if (seconds > 0) {
                ServerArgs.setServerTime(seconds);
            }
        }
    }

}
