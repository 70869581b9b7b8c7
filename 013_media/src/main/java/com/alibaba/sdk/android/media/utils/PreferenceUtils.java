/*
 * Holds one process-wide handle to a private preferences file, and reads and writes single string
 * entries in it synchronously.
 */
package com.alibaba.sdk.android.media.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The media SDK's own shared preferences (the SID upload tokens, one entry per namespace).
 */
public final class PreferenceUtils {

    private static final String NAME = "media_sdk_tokens";
    private static volatile PreferenceUtils instance;
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        // Keeps the application context rather than the caller's, so the singleton holds on to no
        // activity.
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtils getInstance(Context context) {
        // Double-checked creation: with a null context before any instance exists, it returns
        // null, and later calls ignore their context.
        if (instance == null && context != null) {
            synchronized (PreferenceUtils.class) {
                if (instance == null) {
                    instance = new PreferenceUtils(context);
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void commit(String key, String value) {
        // commit writes to disk before it returns, so it blocks the calling thread.
        preferences.edit().putString(key, value).commit();
    }

    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
