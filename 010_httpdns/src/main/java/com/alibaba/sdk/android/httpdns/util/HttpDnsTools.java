/*
 * Static helpers over shared singletons. Requests go onto the task pool, and the pool later calls
 * sendRequest. sendRequest gathers hosts from the cache table, checks network and failure limits,
 * and resolves the hosts in batches. A batch's time error triggers a clock calibration and one
 * retry. Successful rounds are persisted to the prefs cache, and waiting threads are always
 * released at the end of a round that has hosts. setContext must run first for the network check
 * to apply.
 */
package com.alibaba.sdk.android.httpdns.util;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.cache.HttpDnsCacheTable;
import com.alibaba.sdk.android.httpdns.cache.PersistenceStorage;
import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.httpdns.config.NetworkType;
import com.alibaba.sdk.android.httpdns.config.ServerArgs;
import com.alibaba.sdk.android.httpdns.config.ThreadType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The HTTP DNS engine: queues requests on the task pool, resolves the hosts a request type names
 * against the server (five a request, signed by ServerArgs), calibrates the clock with the
 * server's, keeps the results in the prefs cache, and checks IP literals and host names.
 */
public class HttpDnsTools {

    private static final String TAG = "httpdns";
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * This pattern is loose: any run of hex digits, dots and colons containing at least one colon.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");
    /**
     * Each label is 1 to 63 characters and neither starts nor ends with a hyphen. The dots between
     * labels are optional in count, so a single label like "localhost" matches.
     */
    private static final Pattern HOST = Pattern.compile(
            "([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    /**
     * This stays null until setContext is called. While it is null, sendRequest skips the
     * connectivity check.
     */
    private static Context context;

    public static void setContext(Context context) {
        HttpDnsTools.context = context;
    }

    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isLogicIP(String ip) {
        // The IPv6 branch also needs two or more colons. "::1" passes because its first and last
        // colon differ, while "a:b" fails.
        return ip != null && (IPV4.matcher(ip).matches() || IPV6.matcher(ip).matches() && ip.indexOf(':') != ip.lastIndexOf(':'));
    }

    public static boolean isLogicHost(String host) {
        return host != null && host.length() <= 253 && HOST.matcher(host).matches();
    }

    public static void threadWait(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            HttpDnsLog.printStackTrace(e);
        }
    }

    /** Reads the prefs cache into the table (its results count as expired), or writes the table to it. */
    public static void storageHandler(ThreadType type) {
        // When the local file cache is switched off, neither reading nor writing happens.
        if (!HttpDnsArgs.getInstance().isLocalFileCache.get()) {
            return;
        }
        if (type == ThreadType.HTTPDNSFILE_READ) {
            String content = PersistenceStorage.getInstance().read();
            if (!isEmptyOrNull(content)) {
                // The "file" source and null batch mark these entries as loaded from storage
                // rather than from a server answer.
                JsonTools.answerJsonReslove(content, "file", null);
            }
        } else if (type == ThreadType.HTTPDNSFILE_WRITE) {
            String content = JsonTools.buildJsonFromLocal();
            if (!isEmptyOrNull(content)) {
                PersistenceStorage.getInstance().write(content);
            }
        }
    }

    /** Queues a request of this type on the task pool. */
    public static void httpDnsRequest(ThreadType type) {
        TaskThreadPool.getInstance().addTaskToPool(type);
    }

    /** Asks the server for the time and takes its difference to ours. */
    public static boolean calibrationTimestampOnStart() {
        StringBuffer answer = new StringBuffer();
        try {
            // Only a SUCCESS answer is parsed as the server time. A failure code or a thrown
            // exception returns false, and the exception is logged only in debug.
            if (HttpTools.httpGet(ServerArgs.getTimestampUrl(), null, answer) == HttpTools.SUCCESS) {
                JsonTools.processTimestamp(answer.toString());
                return true;
            }
        } catch (Exception e) {
            HttpDnsLog.printStackTrace(e);
        }
        return false;
    }

    /** Runs on the task pool: resolves the hosts that this request type is about. */
    public static void sendRequest(ThreadType type) {
        HttpDnsCacheTable table = HttpDnsCacheTable.getInstance();
        ArrayList<String> hosts = new ArrayList<String>();
        // The timeout flag is cleared before the timed-out hosts are collected, so a timeout
        // raised after this point schedules a new round.
        if (type == ThreadType.HTTPDNSREQUEST_TIMEOUT) {
            HttpDnsArgs.getInstance().domainTimeoutFlags.set(false);
            addAll(hosts, table.getAllTimeOutHostList());
        } else if (type == ThreadType.HTTPDNSREQUEST_NETWORKCHANGE) {
            addAll(hosts, table.getStringAllCacheHostList());
        }
        // Pending query hosts are added for every request type. addAll keeps first-seen order and
        // drops duplicates.
        addAll(hosts, table.getStringAllQueryHostList());
        if (hosts.isEmpty()) {
            return;
        }
        // A network-change round with no connection returns here without notifying waiters. They
        // stay blocked until a later round notifies them.
        if (context != null && NetworkManager.getInstance().getNetWorkType() == NetworkType.HTTPDNS_NOTCONNECT) {
            HttpDnsLog.Logi(TAG, "no network, " + hosts.size() + " hosts wait");
            return;
        }
        // When the failure limit is already exceeded, updateServerArgs is not called. Waiters are
        // released so they stop blocking on a request that will not be sent.
        if (HttpDnsArgs.getInstance().isExceedMaxFailureTime() || !ServerArgs.updateServerArgs()) {
            HttpDnsLog.Loge(TAG, "request refused: too many failures or no token");
            SynchronousWaitTool.notifyAllWaitThread();
            return;
        }
        boolean resolved = false;
        int perTime = HttpDnsArgs.getInstance().maxNumUrlSendPerTime;
        // Hosts are cut into chunks of perTime. For example, 12 hosts with perTime 5 give batches
        // [0,5), [5,10) and [10,12). Each sublist is copied so the batch does not depend on the
        // hosts list.
        for (int i = 0; i < hosts.size(); i += perTime) {
            resolved |= resolve(new ArrayList<String>(hosts.subList(i, Math.min(hosts.size(), i + perTime))), true);
        }
        // The prefs cache is rewritten once per round, and only if at least one batch succeeded.
        if (resolved) {
            storageHandler(ThreadType.HTTPDNSFILE_WRITE);
        }
        SynchronousWaitTool.notifyAllWaitThread();
    }

    private static boolean resolve(ArrayList<String> batch, boolean mayCalibrate) {
        // The same timestamp goes into both the URL and the headers, so one request carries one
        // time value.
        long timestamp = ServerArgs.getCurrentTimeSeconds();
        StringBuffer answer = new StringBuffer();
        int code;
        try {
            code = HttpTools.httpGet(ServerArgs.getServerUrl(batch, timestamp),
                    ServerArgs.getRequestHeaders(batch, timestamp), answer);
        } catch (Exception e) {
            code = HttpTools.NOTSUCCESS;
        }
        if (code == HttpTools.SUCCESS) {
            JsonTools.answerJsonReslove(answer.toString(), "server", batch);
            return true;
        }
        // A 403 whose error code equals the time error triggers a clock calibration and one retry.
        // The retry passes mayCalibrate as false, so a batch makes at most three HTTP calls:
        // request, time query, and retry.
        if (code == HttpTools.ACCESSERROR403 && mayCalibrate
                && ServerArgs.timeErrorValue.equals(JsonTools.getErrorCode(answer.toString()))
                && calibrationTimestampOnStart()) {
            return resolve(batch, false);
        }
        // NOTSUCCESS, which includes any thrown exception, counts toward the failure limit. Every
        // other non-success code instead empties the batch's hosts in the cache.
        if (code == HttpTools.NOTSUCCESS) {
            HttpDnsArgs.getInstance().failCountInc();
        } else {
            HttpDnsCacheTable.getInstance().removeServerErrorHostToEmpty(batch);
        }
        return false;
    }

    private static void addAll(ArrayList<String> to, ArrayList<String> from) {
        // A null source list adds nothing. The contains check makes merging quadratic in the
        // number of hosts.
        if (from != null) {
            for (String host : from) {
                if (!to.contains(host)) {
                    to.add(host);
                }
            }
        }
    }
}
