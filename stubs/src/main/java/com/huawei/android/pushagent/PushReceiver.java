/*
 * Stand-in for the Huawei push agent. getToken gets the app a token from the push service (kept
 * until the app's data is cleared) and delivers it to the app's receiver (action REGISTRATION,
 * extra "device_token"); pushed messages arrive with action RECEIVE (extra "msg_data" bytes).
 */
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushReceiver extends BroadcastReceiver {

    public static final String REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String RECEIVE = "com.huawei.android.push.intent.RECEIVE";

    public static void getToken(Context context) {
        SharedPreferences store = context.getSharedPreferences("huaweipush", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).commit();
        }
        Intent intent = new Intent(REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("device_token", token);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION.equals(intent.getAction())) {
            onToken(context, intent.getStringExtra("device_token"));
        } else if (RECEIVE.equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra("msg_data"), intent.getStringExtra("extra"));
        }
    }

    public void onPushMsg(Context context, byte[] msg, String extra) {
    }

    public void onToken(Context context, String token) {
    }
}
