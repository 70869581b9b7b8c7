/*
 * Stand-in for the Xiaomi push SDK: the app's receiver of what the push service delivers (action
 * RECEIVE_MESSAGE): a command result (extra "key_command") or a message ("key_message").
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra("key_command");
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
        }
        Object message = intent.getSerializableExtra("key_message");
        if (message instanceof MiPushMessage) {
            onReceiveMessage(context, (MiPushMessage) message);
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }
}
