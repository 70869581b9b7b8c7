/* Stand-in for the UT analytics SDK: builds a custom event hit as a map of fields. */
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static class UTCustomHitBuilder {

        private final Map<String, String> hit = new HashMap<String, String>();

        public UTCustomHitBuilder(String eventLabel) {
            hit.put("_field_event_id", "19999");
            hit.put("_field_arg1", eventLabel);
        }

        public UTCustomHitBuilder setDurationOnEvent(long duration) {
            hit.put("_field_arg3", String.valueOf(duration));
            return this;
        }

        public UTCustomHitBuilder setEventPage(String page) {
            hit.put("_field_page", page);
            return this;
        }

        public UTCustomHitBuilder setProperty(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public UTCustomHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                hit.putAll(properties);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
