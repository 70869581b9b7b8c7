package com.alibaba.sdk.android.mac.client;

import com.alibaba.sdk.android.dpa.util.HttpdnsMini;
import com.alibaba.sdk.android.mac.spdc.SpdcConfig;

import java.net.InetSocketAddress;

/** The CAS transport's shared state: the proxy (its host and address) and the client's status. */
public class OkHttpClient {

    public static class Property {
        private static volatile int property;
        private static volatile String proxyHost;
        private static volatile InetSocketAddress proxyAddr;
        private static volatile boolean networkChanged = true;

        public static void setPropery(int value) {
            property = value;
        }

        public static void setProxyHost(String host) {
            proxyHost = host;
            proxyAddr = null;
        }

        public static String getProxyHost() {
            return proxyHost;
        }

        /** The proxy's address as HTTP DNS answers for its host, looked up again after a network change; null until known. */
        public static InetSocketAddress getSpdcProxyAddr() {
            if ((proxyAddr == null || networkChanged) && proxyHost != null) {
                networkChanged = false;
                String ip = HttpdnsMini.getInstance().getIpByHostAsync(proxyHost);
                if (ip != null) {
                    proxyAddr = new InetSocketAddress(ip, SpdcConfig.CDN_PROXY_PORT);
                } else {
                    networkChanged = true;
                }
            }
            return proxyAddr;
        }

        public static boolean needToUpdateProxy() {
            return networkChanged || proxyAddr == null;
        }

        public static void sendNetworkChangeSignal() {
            networkChanged = true;
        }
    }

    /** 1: direct only, until the proxy is reached; 3: the proxy is in use. */
    public static class Status {
        private static volatile int status;

        public static int getStatus() {
            return status;
        }

        public static void setStatus(int value) {
            status = value;
        }
    }
}
