/* Stand-in for the fastjson API: a JSON object, an ordered map with typed getters (see JSON). */
package com.alibaba.fastjson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JSONObject extends JSON implements Map<String, Object> {

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value instanceof JSON ? ((JSON) value).toJSONString() : value.toString();
    }

    public Boolean getBoolean(String key) {
        Object value = map.get(key);
        // A Number 1 or the text "1" gives false here, through Boolean.valueOf; fastjson's
        // getBoolean reads both as true.
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public Integer getInteger(String key) {
        Object value = map.get(key);
        // Text such as "" or "1.5" throws NumberFormatException here; fastjson gives null for ""
        // and 1 for "1.5".
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public JSONObject getJSONObject(String key) {
        Object value = map.get(key);
        return value instanceof String ? parseObject((String) value) : (JSONObject) toJSON(value);
    }

    public <T> T getObject(String key, Class<T> type) {
        Object value = map.get(key);
        return value == null ? null : GSON.fromJson(GSON.toJsonTree(value), type);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }
}
