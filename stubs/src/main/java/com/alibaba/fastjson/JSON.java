/*
 * Stand-in for the fastjson API (com.alibaba.fastjson), only the members the program calls. The
 * work is handed to gson: beans and collections are written by gson (null values and fields marked
 * @JSONField(serialize=false) left out, as fastjson does by default), and text is parsed into JSONObject/JSONArray trees whose
 * numbers are Integer, Long or BigDecimal as fastjson gives them.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Map;

public abstract class JSON {

    private static final ExclusionStrategy NOT_SERIALIZED = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            JSONField annotation = field.getAnnotation(JSONField.class);
            return annotation != null && !annotation.serialize();
        }

        @Override
        public boolean shouldSkipClass(Class<?> type) {
            return false;
        }
    };

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .addSerializationExclusionStrategy(NOT_SERIALIZED).create();
    private static final Gson PRETTY = GSON.newBuilder().setPrettyPrinting().create();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static String toJSONString(Object object, boolean prettyFormat) {
        return (prettyFormat ? PRETTY : GSON).toJson(object);
    }

    /** A bean, map or collection as a JSONObject/JSONArray tree; a string, number or boolean as itself. */
    public static Object toJSON(Object object) {
        if (object == null || object instanceof JSON || object instanceof String || object instanceof Number
                || object instanceof Boolean) {
            return object;
        }
        return fromTree(GSON.toJsonTree(object));
    }

    public static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Object value = fromTree(JsonParser.parseString(text));
        if (!(value instanceof JSONObject)) {
            throw new JSONException("not a JSON object: " + text);
        }
        return (JSONObject) value;
    }

    public String toJSONString() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    static Object fromTree(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.put(entry.getKey(), fromTree(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            JSONArray array = new JSONArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.add(fromTree(item));
            }
            return array;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        BigDecimal number = primitive.getAsBigDecimal();
        if (number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0 && !primitive.getAsString().contains(".")) {
            long value = number.longValueExact();
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return number;
    }
}
