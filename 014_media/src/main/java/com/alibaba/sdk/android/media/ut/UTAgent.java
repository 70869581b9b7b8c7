package com.alibaba.sdk.android.media.ut;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.media.a.LogFileManager;
import com.alibaba.sdk.android.media.a.LogRecorder;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.Map;

public class UTAgent {

    static boolean enableLog = false;
    static boolean enableInitial = true;
    static String mediaAppKey;
    static String userNick;
    /** Keeps each report in the day's log file too, pushed later to Config.BI_HOST_LOGPUSH. */
    static LogRecorder recorder;

    /**
     * Initial UT datareport.
     *
     * @param context Android app context instance.
     */
    public static void init(Context context) {
        // Both initializers run only on their first call, so repeated calls do nothing. Any
        // failure is swallowed and logged only when logging is on. Set enableLog and enableInitial
        // before the first call, because their values are read then.
        try {
            UTTrackerHolder.initialize(context);
            UTSessionIdGenerator.initialize(context);
            synchronized (UTAgent.class) {
                if (recorder == null) {
                    recorder = new LogFileManager(context.getApplicationContext());
                }
            }
        } catch (Throwable e) {
            if (enableLog) {
                Log.i("UTAgent", "UTAgent initial exception." + e.toString());
            }
        }
    }

    /**
     * Set the media app key.
     * @param appKey
     */
    public static void setMediaAppkey(String appKey) {
        mediaAppKey = appKey;
    }

    /**
     * @return unique session id.
     */
    public static String sessionID() {
        return UTSessionIdGenerator.generateSessionId();
    }

    /**
     * Set user nick.
     * @param nick
     */
    public static void setUserNick(String nick) {
        userNick = nick;
    }

    /**
     * Generate the HTTP header key for media session.
     *
     * DO NOT CHANGE THIS VALUE.
     * @return
     */
    public static String sessionHeader() {
        return "X-Media-Session-Id";
    }

    /**
     * Set log output, be helpful for app debug, recommended when app on development stage.
     * DO NOT enable log when app on release stage.
     *
     * DO NOT enable log in release apk
     *
     * @param enableLog
     */
    public static void setEnableLog(boolean enableLog) {
        UTAgent.enableLog = enableLog;
        // Passing false only silences this SDK's own logs. Once UT debug mode is on, it stays on.
        if (enableLog) {
            UTAnalytics.getInstance().turnOnDebug();
        }
    }

    /**
     * Whether init() should initialize UTAnalytics itself.
     *
     * @param enableInitial
     */
    public static void enableInitial(boolean enableInitial) {
        UTAgent.enableInitial = enableInitial;
    }

    /**
     * Report the UT data.
     *
     * @param data UTData instance.
     */
    public static void report(UTData data) {
        // The outer catch also takes Errors, which the inner Exception catch lets through.
        try {
            UTTrackerHolder holder = UTTrackerHolder.getInstance();
            // If init() has not run, holder is null. The NullPointerException it causes is caught
            // below, and the hit is dropped.
            try {
                UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(data.getLable());
                builder.setProperties(data.getProperties());
                Map<String, String> hit = builder.build();
                holder.tracker.send(hit);
                if (recorder != null) {
                    recorder.record(hit);
                }
            } catch (Exception e) {
                if (enableLog) {
                    Log.e("UTDataReport", "UT data report failed." + e.toString());
                }
            }
        } catch (Throwable e) {
            if (enableLog) {
                Log.i("UTAgent", "UTAgent report exception." + e.toString());
            }
        }
    }
}
