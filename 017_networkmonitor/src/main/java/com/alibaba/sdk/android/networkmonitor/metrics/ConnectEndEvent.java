/*
 * Records a "connectEnd" event, adding the remote IP and the protocol name to the base JSON.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectEndEvent extends Event {
    private InetSocketAddress remoteAddress;
    private String protocolName;

    public ConnectEndEvent(long timestamp) {
        super("connectEnd", timestamp);
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        InetSocketAddress socketAddress = remoteAddress;
        // "ip" is left out when no address was set or the address is unresolved; org.json removes
        // a key put with a null value, so an unset protocol name is left out too.
        if (socketAddress != null) {
            InetAddress inetAddress = socketAddress.getAddress();
            if (inetAddress != null) {
                eventJson.put("ip", inetAddress.getHostAddress());
            }
        }
        eventJson.put("networkProtocolName", protocolName);
        return eventJson;
    }
}
