/*
 * Stand-in for the push channel's command handler. A vendor channel's id report
 * ("<vendor>pushId_report" with "thirdPushId") is kept in the channel's store (the app's
 * preferences "agoo", under the command), where the channel reports it to its server from.
 */
package org.android.agoo.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AgooReceiverImpl {

    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public void onHandleIntent(Intent intent) {
        String command = intent.getStringExtra("command");
        String id = intent.getStringExtra("thirdPushId");
        if (command == null || !command.endsWith("_report") || id == null || id.length() == 0) {
            Log.w("Agoo", "command ignored: " + command);
            return;
        }
        context.getSharedPreferences("agoo", Context.MODE_PRIVATE).edit().putString(command, id).commit();
    }
}
