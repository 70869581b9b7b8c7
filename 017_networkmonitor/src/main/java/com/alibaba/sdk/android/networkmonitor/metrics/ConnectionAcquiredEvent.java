/*
 * Records a "connectAcquired" event with the URL and IP on top of the inherited "connection"
 * value.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionAcquiredEvent extends ConnectReleasedEvent {
    private String url;
    private String ip;

    public ConnectionAcquiredEvent(long timestamp) {
        super("connectAcquired", timestamp);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // super.toJson already holds "id", "ts" and "connection"; a null url or ip leaves its key
        // out.
        JSONObject eventJson = super.toJson();
        eventJson.put("url", url);
        eventJson.put("ip", ip);
        return eventJson;
    }
}
