/*
 * Maps the device's active network to a NetState. The result is NET_NO when nothing is connected
 * or connecting, NET_WIFI for Wi-Fi, a 2G, 3G or 4G class for mobile based on its radio subtype,
 * and NET_2G for any other connection type. getNetState and getPhoneNetSate log errors and return
 * null, which NetUtils treats as unknown. The remaining helpers read connectivity and the Wi-Fi
 * BSSID straight from system services.
 */
package com.alibaba.sdk.android.media.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

final public class NetConnection {
    /**
     * 获取当前网络状态,出现异常时返回null
     * @param context
     * @return
     */
    public static NetState getNetState(Context context) {
        try {
            NetworkInfo ni = getNetworkInfo(context);
            if (ni == null || !ni.isConnectedOrConnecting()) {
                return NetState.NET_NO;
            }

            int nType = ni.getType();
            switch (nType) {
                case ConnectivityManager.TYPE_MOBILE:
                    return getPhoneNetSate(ni.getSubtype(), context);
                case ConnectivityManager.TYPE_WIFI:
                    return NetState.NET_WIFI;
                default:
                    // Other connection types, such as Ethernet, are reported as NET_2G.
                    return NetState.NET_2G;
            }
        } catch (Exception e) {
            MediaLog.e("NetConnection", e.toString());
            return null;
        }
    }

    static NetState getPhoneNetSate(int networkType, Context context) {
        try {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    // These 3G-class subtypes report NET_2G when isChinaMoblie matches one of the
                    // listed operator codes; with a null context the operator is not checked and
                    // NET_3G is returned.
                    if (context != null && isChinaMoblie(context)) {
                        return NetState.NET_2G;
                    } else {
                        return NetState.NET_3G;
                    }
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetState.NET_4G;
                default:
                    break;
            }
            // LTE is the only subtype mapped to NET_4G; GPRS, EDGE, unknown and any unlisted
            // subtype fall through to NET_2G.
            return NetState.NET_2G;
        } catch (Exception e) {
            MediaLog.e("NetConnection", e.toString());
            return null;
        }
    }

    private static boolean isChinaMoblie(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC+MNC string, and an empty value never matches.
        String operator = telManager.getSimOperator();
        // 中国移动运营商代号： 46000,46002
        if (!TextUtils.isEmpty(operator)) {
            if (operator.equals("46000") || operator.equals("46002")) {
                return true;
            }
        }
        return false;
    }

    static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when the service is missing or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    static boolean isNetworkConnected(Context context) {
        NetworkInfo ni = getNetworkInfo(context);
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static String getWifiBSSID(Context context) {
        WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        // BSSID of the current Wi-Fi connection, or null when there is no connection info.
        return null != wifiInfo ? wifiInfo.getBSSID() : null;
    }
}
