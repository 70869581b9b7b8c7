/*
 * Stand-in for the UT analytics SDK (com.ut.mini): a hit given by its raw fields, built into the
 * map a tracker sends (the page, event id and three arguments under "_field_*", then the properties).
 */
package com.ut.mini.internal;

import java.util.HashMap;
import java.util.Map;

public class UTOriginalCustomHitBuilder {

    private final Map<String, String> hit = new HashMap<String, String>();

    public UTOriginalCustomHitBuilder(String page, int eventId, String arg1, String arg2, String arg3,
                                      Map<String, String> properties) {
        if (properties != null) {
            hit.putAll(properties);
        }
        hit.put("_field_page", page);
        hit.put("_field_event_id", String.valueOf(eventId));
        hit.put("_field_arg1", arg1);
        hit.put("_field_arg2", arg2);
        hit.put("_field_arg3", arg3);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(hit);
    }
}
