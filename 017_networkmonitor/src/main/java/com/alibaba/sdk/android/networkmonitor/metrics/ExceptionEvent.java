/*
 * Records an "encounterException" event with an optional message.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionEvent extends Event {

    private String msg;

    public ExceptionEvent(long timestamp) {
        super("encounterException", timestamp);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        // Both a null message and an empty message leave "msg" out.
        if (!TextUtils.isEmpty(msg)) {
            eventJson.put("msg", msg);
        }
        return eventJson;
    }
}
