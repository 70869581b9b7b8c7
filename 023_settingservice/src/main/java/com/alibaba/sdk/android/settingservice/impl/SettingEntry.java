package com.alibaba.sdk.android.settingservice.impl;

import org.json.JSONObject;

/**
 * One service's remote configuration: where it came from (source), how long it holds (ttl, in
 * milliseconds from startTime) and its values (conf).
 */
public class SettingEntry {

    private final String key;
    private final int source;
    public long ttl;
    public JSONObject conf;
    public long startTime;

    public SettingEntry(String key, int source) {
        this.key = key;
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("source", source);
            json.put("ttl", ttl);
            json.put("conf", conf);
            json.put("startTime", startTime);
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    /** The entry a toJson object describes, or null when it has no key or no conf. */
    public static SettingEntry fromJson(JSONObject json) {
        if (json == null || json.optString("key").length() == 0 || json.optJSONObject("conf") == null) {
            return null;
        }
        SettingEntry entry = new SettingEntry(json.optString("key"), json.optInt("source"));
        entry.ttl = json.optLong("ttl");
        entry.conf = json.optJSONObject("conf");
        entry.startTime = json.optLong("startTime");
        return entry;
    }
}
