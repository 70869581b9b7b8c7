/*
 * Records a "connectFailed" event with an optional IP, the protocol name and the failure message.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectFailedEvent extends Event {

    private String ip;
    private String protocolName;
    private Throwable error;

    public ConnectFailedEvent(long timestamp) {
        super("connectFailed", timestamp);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        // isEmpty treats null and "" alike, so either one omits "ip".
        if (!TextUtils.isEmpty(ip)) {
            eventJson.put("ip", ip);
        }
        eventJson.put("networkProtocolName", protocolName);
        Throwable throwable = error;
        // getMessage may return null, and putting null makes org.json drop "msg".
        if (throwable != null) {
            eventJson.put("msg", throwable.getMessage());
        }
        return eventJson;
    }
}
