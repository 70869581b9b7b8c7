package com.alibaba.sdk.android.ut;

import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.emas.EmasSender;

import java.util.Map;

/**
 * The kernel's user tracking: custom hits go to the analytics collector through the EMAS sender,
 * under the app's key and user tracker id, as they are made.
 */
public class UserTrackerService {

    /** The analytics event id of a custom hit. */
    public static final int CUSTOM_EVENT_ID = 19999;
    private static final String HOST = "adash-emas.cn-hangzhou.aliyuncs.com";

    private final EmasSender sender;

    public UserTrackerService(AppContext appContext, String appSecret) {
        Context context = appContext.getAndroidContext();
        sender = new EmasSender.Builder().context((Application) context.getApplicationContext())
                .appKey(appContext.getAppKey()).appId(appContext.getUserTrackerId()).appSecret(appSecret)
                .host(HOST).cache(false).build();
    }

    /** Sends the hit page (arg1 type, arg2 duration in ms) with its properties. */
    public void sendCustomHit(String page, long duration, String type, Map<String, String> properties) {
        sender.send(System.currentTimeMillis(), page, CUSTOM_EVENT_ID, type, String.valueOf(duration), null, properties);
    }
}
