/*
 * Stand-in for the UT analytics SDK: the entry point holding the default tracker and one tracker
 * per tracking id (getTracker), and the settings an app gives it.
 */
package com.ut.mini;

import android.app.Application;
import android.content.Context;

import com.ut.mini.core.sign.UTBaseRequestAuthentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the UT SDK, which uses these settings to sign and upload hits, this stub only stores the
 * context, application, channel, debug and crash-handler switches and signing keys; nothing reads
 * them, so hits only go into each tracker's list.
 */
public class UTAnalytics {

    private static final UTAnalytics INSTANCE = new UTAnalytics();
    private final UTTracker tracker = new UTTracker();
    private final Map<String, UTTracker> trackers = new HashMap<String, UTTracker>();
    private boolean debug;
    private boolean crashHandler = true;
    private Context context;
    private Application application;
    private String channel;
    private UTBaseRequestAuthentication authentication;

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

    public void turnOnDebug() {
        debug = true;
    }

    public void turnOffCrashHandler() {
        crashHandler = false;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppApplicationInstance(Application application) {
        this.application = application;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setRequestAuthentication(UTBaseRequestAuthentication authentication) {
        this.authentication = authentication;
    }
}
