/*
 * Records a "requestHeadersStart" event carrying the request method, which is left out of the JSON
 * when null.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHeadersStartEvent extends Event {

    private String method;

    public RequestHeadersStartEvent(long timestamp) {
        super("requestHeadersStart", timestamp);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        eventJson.put("method", method);
        return eventJson;
    }
}
