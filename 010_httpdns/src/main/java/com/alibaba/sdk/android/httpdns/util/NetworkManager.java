/*
 * Watches connectivity broadcasts and triggers re-resolution when the connection type changes.
 * setNetworkContext must be called once with a non-null context to record the starting type and
 * register the receiver; until then getNetWorkType reports not connected. Each acted-on change
 * resets HttpDnsArgs' failure counter and starts a network-change request. After 10 counted
 * changes, further ones are ignored until an hour after changeBegin. A broadcast with no usable
 * network only records HTTPDNS_NOTCONNECT, so the next connection counts as a change.
 */
package com.alibaba.sdk.android.httpdns.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.sdk.android.httpdns.config.HttpDnsArgs;
import com.alibaba.sdk.android.httpdns.config.NetworkType;
import com.alibaba.sdk.android.httpdns.config.ThreadType;

public class NetworkManager {
    // 上下文
    private Context context = null;
    // 广播用于监听网络变化
    private BroadcastReceiver bcReceiver = null;
    // 当前网络状态
    private NetworkType currentType = NetworkType.HTTPDNS_CONNECTNOTYPE;
    /**
     * Start of the current counting window; set at class load and moved only when the window rolls
     * over.
     */
    public static long changeBegin = System.currentTimeMillis();
    // 统计变化次数时效
    public static final long changeInterval = 60 * 60 * 1000;

    /**
     * Number of changes counted since changeBegin; it keeps growing past the limit while the
     * window is still open.
     */
    public static int changeCount = 0;
    // 最多统计变化次数
    public static final long maxTimesLimit = 10;

    private static class Singleton {
        static NetworkManager instance = new NetworkManager();
    }

    public static NetworkManager getInstance() {
        return Singleton.instance;
    }

    private NetworkManager() {

    }

    /**
     * 设置上下文，以及广播
     */
    @SuppressWarnings("deprecation")
    public synchronized void setNetworkContext(Context context) {
        // Only the first non-null context is kept, so later calls never register a second
        // receiver.
        if (context == null) {
            return;
        }
        if (this.context != null) {
            return;
        }
        this.context = context;
        // The starting type is read before the receiver exists, so the first broadcast compares
        // against the real state rather than the field default.
        currentType = getNetWorkType();
        bcReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        ConnectivityManager mConnMgr = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
                        // Only an available active network is compared; anything else is handled
                        // as a disconnect below.
                        if (ni != null && ni.isAvailable()) {
                            NetworkType now = getNetWorkType();
                            boolean flags = false;
                            if (now != currentType) {

                                // currentType is updated before the rate check, so a change that
                                // is then ignored still becomes the new baseline.
                                currentType = now;
                                flags = true;
                            }
                            if (flags) {
                                // The 11th change within the hour sees a count of 11, above 10,
                                // and is dropped. The first change after the hour resets the count
                                // to 1, moves changeBegin to now, and is acted on.
                                if (++changeCount > maxTimesLimit) {
                                    if (changeBegin + changeInterval >= System
                                            .currentTimeMillis()) {
                                        HttpDnsLog.Logd("httpdns",
                                                "exceeds Count " + maxTimesLimit);
                                        return;
                                    } else {
                                        changeCount = 1;
                                        changeBegin = System
                                                .currentTimeMillis();
                                        HttpDnsLog.Logd("httpdns",
                                                "set changeCount 1");
                                    }
                                }
                                HttpDnsLog.Logi("httpdns",
                                        "network change to " + currentType
                                                + "change count "
                                                + changeCount);
                                // Failures from the old network are cleared first, so the hostname
                                // switch and the query limit start fresh for the new request.
                                HttpDnsArgs.getInstance().setFailCountZero();
                                HttpDnsTools
                                        .httpDnsRequest(ThreadType.HTTPDNSREQUEST_NETWORKCHANGE);
                            }
                        } else {
                            // 断网处理
                            HttpDnsLog.Logi("httpdns",
                                    "network change to no network");
                            currentType = NetworkType.HTTPDNS_NOTCONNECT;
                        }
                    }
                } catch (Throwable e) {
                }
            }
        };
        try {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Errors here are swallowed; context is already set, so later calls will not try to
            // register again.
            context.registerReceiver(bcReceiver, mFilter);
        } catch (Throwable e) {
        }
    }

    /**
     * 得到网络连接状态
     */
    @SuppressWarnings("deprecation")
    public NetworkType getNetWorkType() {
        // Not connected is what a missing context, no active network or an error returns.
        NetworkType netType = NetworkType.HTTPDNS_NOTCONNECT;
        if (context == null) {
            return netType;
        }
        ConnectivityManager connMgr;
        try {
            connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                return netType;
            }
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                netType = NetworkType.HTTPDNS_MOBILE;
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NetworkType.HTTPDNS_WIFI;
            } else {
                // Types other than mobile and Wi-Fi count as connected only when available;
                // otherwise the not-connected default stands.
                if (networkInfo.isAvailable()) {
                    netType = NetworkType.HTTPDNS_CONNECTNOTYPE;
                }
            }
        } catch (Throwable e) {
        }

        return netType;
    }

}
