/*
 * Stand-in for the UT analytics SDK: page tracking. pageAppear notes when a page shows;
 * pageDisAppear sends the page hit (event 2001, the page name and its duration) to the default tracker.
 * turnOffAutoPageTrack turns off the pages' own tracking, which apps that send their hits do.
 */
package com.ut.mini;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class UTPageHitHelper {

    private static final UTPageHitHelper INSTANCE = new UTPageHitHelper();
    private final Map<Object, Long> shown = new HashMap<Object, Long>();

    public static UTPageHitHelper getInstance() {
        return INSTANCE;
    }

    private boolean autoPageTrack = true;

    public synchronized void turnOffAutoPageTrack() {
        autoPageTrack = false;
    }

    public synchronized void pageAppear(Object page) {
        shown.put(page, SystemClock.uptimeMillis());
    }

    public synchronized void pageDisAppear(Object page) {
        Long since = shown.remove(page);
        if (since == null) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("_field_event_id", "2001");
        hit.put("_field_page", page.getClass().getSimpleName());
        hit.put("_field_arg3", String.valueOf(SystemClock.uptimeMillis() - since));
        UTAnalytics.getInstance().getDefaultTracker().send(hit);
    }
}
