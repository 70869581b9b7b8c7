/*
 * Records a "domainLookupEnd" event with the looked-up domain and the addresses it resolved to.
 */
package com.alibaba.sdk.android.networkmonitor.metrics;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsEndEvent extends Event {

    private String domain;
    private List<InetAddress> dnsIps;

    public DnsEndEvent(long timestamp) {
        super("domainLookupEnd", timestamp);
    }

    public void setDnsIps(List<InetAddress> dnsIps) {
        this.dnsIps = dnsIps;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = super.toJson();
        eventJson.put("domain", domain);
        List<InetAddress> dnsResults = dnsIps;
        // The "dnsIPs" array keeps the list order and is left out completely for a null or empty
        // list, while "domain" is always put and dropped only when null.
        if (dnsResults != null && !dnsResults.isEmpty()) {
            JSONArray dnsIps = new JSONArray();
            for (InetAddress ip : this.dnsIps) {
                dnsIps.put(ip.getHostAddress());
            }
            eventJson.put("dnsIPs", dnsIps);
        }
        return eventJson;
    }
}
