/* Stand-in for the Xiaomi push SDK's service that the app declares; this one does nothing. */
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageHandleService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
