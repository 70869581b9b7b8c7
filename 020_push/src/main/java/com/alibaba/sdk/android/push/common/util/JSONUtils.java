/*
 * Flattens a JSONObject's top-level members into a map of strings; nested objects and arrays
 * become their JSON text.
 */
package com.alibaba.sdk.android.push.common.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

    /** The object's members as text (nested objects as their JSON). */
    public static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // isNull keeps a JSON null as a real null, where optString alone would give the text
            // "null".
            map.put(key, object.isNull(key) ? null : object.optString(key));
        }
        return map;
    }
}
