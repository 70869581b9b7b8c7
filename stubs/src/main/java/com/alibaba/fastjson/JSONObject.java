/* Stand-in for fastjson's JSONObject: an ordered map of names to values, written by JSON. */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends JSON {

    final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public Object put(String key, Object value) {
        return map.put(key, value);
    }
}
