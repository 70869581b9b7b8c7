/*
 * Records a "domainLookupStart" event carrying the domain being resolved, which is left out of the
 * JSON when null.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class DnsStartEvent extends Event {

    private String domain;

    public DnsStartEvent(long timestamp) {
        super("domainLookupStart", timestamp);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        eventJson.put("domain", domain);
        return eventJson;
    }
}
