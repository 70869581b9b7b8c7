/*
 * Records a "secureConnectionEnd" event carrying the negotiated TLS version, which is left out of
 * the JSON when null.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureConnectEndEvent extends Event {

    private String tlsVersion;

    public SecureConnectEndEvent(long timestamp) {
        super("secureConnectionEnd", timestamp);
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        eventJson.put("tlsVersion", tlsVersion);
        return eventJson;
    }
}
