/*
 * Adds a body byte count, written as "length", to the base event JSON under a caller-chosen event
 * name; the count is 0 when never set.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteCountEvent extends Event {

    private long bodyLength;

    public ByteCountEvent(String eventType, long timestamp) {
        super(eventType, timestamp);
    }

    public void setBodyLength(long bodyLength) {
        this.bodyLength = bodyLength;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        eventJson.put("length", bodyLength);
        return eventJson;
    }
}
