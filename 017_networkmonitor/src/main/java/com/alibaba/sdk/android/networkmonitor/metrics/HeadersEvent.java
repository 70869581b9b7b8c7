/*
 * Records header data under a caller-chosen event name: the header text, its byte length and an
 * optional HTTP status.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadersEvent extends Event {
    private String headers;
    private int httpCode;

    public HeadersEvent(String eventType, long timestamp) {
        super(eventType, timestamp);
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        String currentHeaders = headers;
        if (currentHeaders != null) {
            eventJson.put("headers", currentHeaders);
            // The length counts bytes in the platform default charset, e.g. "Host: x" gives 7.
            eventJson.put("length", headers.getBytes().length);
        }
        // The default 0 means the status was never set, so it is left out, as is any negative
        // value.
        if (httpCode > 0) {
            eventJson.put("httpCode", httpCode);
        }
        return eventJson;
    }
}
