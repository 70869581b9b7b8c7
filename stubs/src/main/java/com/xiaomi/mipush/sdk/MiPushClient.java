/*
 * Stand-in for the Xiaomi push SDK's client. The push service (a system app on the device) gives
 * the app a registration id for its app id and key, kept until unregister, and delivers the
 * result of the command to the app's PushMessageReceiver as the service does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences store = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String key = appId + "/" + appKey;
        String regId = store.getString(key, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, regId).putString("registered", key).commit();
        }
        deliver(context, new MiPushCommandMessage("register", Arrays.asList(regId)));
    }

    public static void unregisterPush(Context context) {
        SharedPreferences store = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        store.edit().remove(store.getString("registered", "")).remove("registered").commit();
        deliver(context, new MiPushCommandMessage("unregister", Collections.<String>emptyList()));
    }

    private static void deliver(Context context, MiPushCommandMessage message) {
        Intent intent = new Intent(PushMessageReceiver.RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("key_command", message);
        context.sendBroadcast(intent);
    }
}
