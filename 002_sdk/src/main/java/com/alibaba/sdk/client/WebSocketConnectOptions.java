/*
 * Mutable, serializable bundle of connection settings read by ClientCommands.connect: server URI,
 * keep-alive interval, connection timeout, request headers and subprotocol. Keep-alive and timeout
 * start at 15000 and 10000. The keep-alive value is stored unchanged in ClientState, where it is
 * compared with differences of System.currentTimeMillis, so it acts as milliseconds.
 */
package com.alibaba.sdk.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WebSocketConnectOptions implements Serializable {
    public static final long KEEP_ALIVE_INTERVAL_DEFAULT = 15000L;

    public static final long CONNECTION_TIMEOUT_DEFAULT = 10000L;
    private long mKeepAliveInterval;
    private long mConnectionTimeout;
    private String mServerURI;
    private Map<String, String> mHeaders;
    private String mProtocol;

    public WebSocketConnectOptions() {
        this.mKeepAliveInterval = KEEP_ALIVE_INTERVAL_DEFAULT;
        this.mConnectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
        this.mHeaders = new HashMap();
    }

    public long getKeepAliveInterval() {
        return this.mKeepAliveInterval;
    }

    public String getServerURI() {
        return this.mServerURI;
    }

    /**
     * Takes an int although the field is a long, so the largest settable value is
     * Integer.MAX_VALUE.
     */
    public void setKeepAliveInterval(int keepAliveInterval) {
        this.mKeepAliveInterval = keepAliveInterval;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.mConnectionTimeout = connectionTimeout;
    }

    public void setServerURI(String mServerURI) {
        this.mServerURI = mServerURI;
    }

    /**
     * Returns the live map, so a caller's changes to it reach the next connect.
     */
    public Map<String, String> getHeaders() {
        return this.mHeaders;
    }

    /**
     * Accepts null; addHeader then creates an empty map, and connect skips header copying while it
     * is null.
     */
    public void setHeaders(Map<String, String> mHeaders) {
        this.mHeaders = mHeaders;
    }

    public void addHeader(String name, String value) {
        if (this.mHeaders == null) {
            this.mHeaders = new HashMap();
        }
        this.mHeaders.put(name, value);
    }

    public void removeHeader(String name) {
        if ((this.mHeaders != null) &&
                (this.mHeaders.containsKey(name))) {
            this.mHeaders.remove(name);
        }
    }

    public String getProtocol() {
        return this.mProtocol;
    }

    public void setProtocol(String mProtocol) {
        this.mProtocol = mProtocol;
    }

    public long getConnectionTimeout() {
        return this.mConnectionTimeout;
    }
}
