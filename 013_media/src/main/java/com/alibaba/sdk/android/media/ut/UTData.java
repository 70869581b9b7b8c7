/*
 * Collects a step's report values as strings under fixed keys, then hands them out merged with
 * UTAgent's shared fields at read time.
 */
package com.alibaba.sdk.android.media.ut;

import java.util.HashMap;
import java.util.Map;

/**
 * One UT hit of the media SDK: its label (the step: token, upload, blockInit ...) and the
 * properties the step reports, with the media app key and user nick that UTAgent holds.
 */
public class UTData {

    private final String label;
    private final Map<String, String> properties = new HashMap<String, String>();

    public UTData(String label) {
        this.label = label;
    }

    public void putCommonProperties(long duration, int code, String msg, long startTime, String sessionId) {
        put("duration", duration);
        put("code", code);
        put("message", msg);
        put("startTime", startTime);
        put("sessionId", sessionId);
    }

    public void putUploadProperties(String namespace, String requestId, boolean useHttpDNS, String dir, String name,
            long size) {
        // Upload hits carry the token keys too, so both steps report namespace and requestId.
        putTokenProperties(namespace, requestId);
        put("useHttpDNS", useHttpDNS);
        put("dir", dir);
        put("name", name);
        put("size", size);
    }

    public void putTokenProperties(String namespace, String requestId) {
        put("namespace", namespace);
        put("requestId", requestId);
    }

    public void putHttpDNSProperties(String host) {
        put("host", host);
    }

    /**
     * Null values are left out rather than stored as the text null; anything else goes through
     * String.valueOf, so code 404 becomes "404" and useHttpDNS true becomes "true".
     */
    private void put(String key, Object value) {
        if (value != null) {
            properties.put(key, String.valueOf(value));
        }
    }

    public String getLable() {
        return label;
    }

    public Map<String, String> getProperties() {
        // A fresh copy on each call, so changing it leaves the stored properties alone; appKey and
        // userNick are read from UTAgent now, not when the hit was made, and replace any entries
        // of the same name.
        Map<String, String> all = new HashMap<String, String>(properties);
        if (UTAgent.mediaAppKey != null) {
            all.put("appKey", UTAgent.mediaAppKey);
        }
        if (UTAgent.userNick != null) {
            all.put("userNick", UTAgent.userNick);
        }
        return all;
    }
}
