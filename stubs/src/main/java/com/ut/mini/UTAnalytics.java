/* Stand-in for the UT analytics SDK: the entry point holding the default tracker and one tracker per tracking id. */
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTAnalytics {

    private static final UTAnalytics INSTANCE = new UTAnalytics();
    private final UTTracker tracker = new UTTracker();
    private final Map<String, UTTracker> trackers = new HashMap<String, UTTracker>();

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public UTTracker getDefaultTracker() {
        return tracker;
    }

    public synchronized UTTracker getTracker(String trackId) {
        UTTracker tracker = trackers.get(trackId);
        if (tracker == null) {
            tracker = new UTTracker();
            trackers.put(trackId, tracker);
        }
        return tracker;
    }
}
