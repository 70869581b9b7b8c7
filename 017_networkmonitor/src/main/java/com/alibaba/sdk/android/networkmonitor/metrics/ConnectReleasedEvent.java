/*
 * Adds an int "connection" value to the base JSON under a caller-chosen name; the subclass
 * ConnectionAcquiredEvent inherits it, so its JSON also carries this key, 0 when unset.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectReleasedEvent extends Event {
    protected int connection;

    public ConnectReleasedEvent(String eventType, long timestamp) {
        super(eventType, timestamp);
    }

    public void setConnection(int connection) {
        this.connection = connection;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        eventJson.put("connection", connection);
        return eventJson;
    }
}
