/*
 * Records a "connectStart" event, adding the target IP and the proxy in use to the base JSON.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectStartEvent extends Event {
    private InetSocketAddress remoteAddress;
    private Proxy proxy;

    public ConnectStartEvent(long timestamp) {
        super("connectStart", timestamp);
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        InetSocketAddress socketAddress = remoteAddress;
        // "ip" is written only for a resolved address, using the textual form from getHostAddress.
        if (socketAddress != null) {
            InetAddress inetAddress = socketAddress.getAddress();
            if (inetAddress != null) {
                eventJson.put("ip", inetAddress.getHostAddress());
            }
        }
        Proxy currentProxy = proxy;
        // Proxy.toString gives "DIRECT" for no proxy, or the type and address otherwise, e.g.
        // "HTTP @ host:port".
        if (currentProxy != null) {
            eventJson.put("proxy", currentProxy.toString());
        }
        return eventJson;
    }
}
