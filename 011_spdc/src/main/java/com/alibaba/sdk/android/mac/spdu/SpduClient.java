package com.alibaba.sdk.android.mac.spdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.sdk.android.mac.internal.http.HttpURLConnectionImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The CAS client's base: the app's context, the network it is on (a change runs
 * netWorkChangeAction on its own thread), and connections, direct or through the CAS proxy.
 */
public class SpduClient {

    private static final String TAG = "SPDU_SpduClient";
    /** open(url, mode) with this mode gives a connection that can be sent through the CAS proxy. */
    public static final int MODE_CAS = 2;

    private Context context;
    private BroadcastReceiver receiver;

    public synchronized void setApplicationContext(Context context) {
        if (receiver != null) {
            this.context.unregisterReceiver(receiver);
        }
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!isInitialStickyBroadcast()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            netWorkChangeAction();
                        }
                    }, "SpduNetworkChange").start();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    public HttpURLConnection open(URL url, int mode) throws IOException {
        return mode == MODE_CAS ? new HttpURLConnectionImpl(url) : (HttpURLConnection) url.openConnection();
    }

    /** The system's HTTP proxy host, or null when there is none. */
    public String getSysProxy() {
        String host = System.getProperty("http.proxyHost");
        return host == null || host.length() == 0 ? null : host;
    }

    public boolean isWifiNetwork() {
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    protected void netWorkChangeAction() {
        SpduLog.Logi(TAG, "network changed");
    }

    public synchronized void close() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
