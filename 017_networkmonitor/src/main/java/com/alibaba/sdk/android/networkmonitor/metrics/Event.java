/*
 * Base of all monitor events. toJson builds {"id": name, "ts": timestamp}, and every subclass
 * first calls it and then adds its own keys.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private String eventName;
    private long timestamp;

    public Event(String eventType, long timestamp) {
        this.eventName = eventType;
        this.timestamp = timestamp;
    }

    /**
     * False for both a null name and an empty name.
     */
    public boolean hasEventName() {
        return !TextUtils.isEmpty(eventName);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = new JSONObject();
        eventJson.put("id", eventName);
        eventJson.put("ts", timestamp);
        return eventJson;
    }
}
