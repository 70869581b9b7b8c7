/* Stand-in for the UT analytics SDK: a tracker that records each hit sent to it, readable through hits(). */
package com.ut.mini;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UTTracker {

    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    public List<Map<String, String>> hits() {
        return hits;
    }
}
