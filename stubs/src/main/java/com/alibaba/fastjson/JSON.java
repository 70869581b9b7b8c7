/*
 * Stand-in for fastjson's JSON (com.alibaba.fastjson), handing the work on to gson: toJSON turns a
 * Java object into JSONObject / List / plain values, toJSONString writes JSON text (null map values
 * left out, as fastjson does by default). Only the members the program calls.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JSON {

    static final Gson GSON = new Gson();

    /** A String, number, boolean or JSON stays as it is; anything else becomes its JSON structure. */
    public static Object toJSON(Object javaObject) {
        if (javaObject == null || javaObject instanceof JSON || javaObject instanceof String
                || javaObject instanceof Number || javaObject instanceof Boolean) {
            return javaObject;
        }
        return fromTree(GSON.toJsonTree(javaObject));
    }

    private static Object fromTree(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) element).entrySet()) {
                object.put(e.getKey(), fromTree(e.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : (JsonArray) element) {
                list.add(fromTree(e));
            }
            return list;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean()
                : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
    }

    static JsonElement toTree(Object value) {
        if (value instanceof JSONObject) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, Object> e : ((JSONObject) value).map.entrySet()) {
                if (e.getValue() != null) {
                    object.add(e.getKey(), toTree(e.getValue()));
                }
            }
            return object;
        }
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            for (Object o : (Iterable<?>) value) {
                array.add(toTree(o));
            }
            return array;
        }
        return GSON.toJsonTree(value);
    }

    public String toJSONString() {
        return GSON.toJson(toTree(this));
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
