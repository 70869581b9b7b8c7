/*
 * Stand-in for the push channel's notification-click activity. When a notification is
 * opened, each registered listener is asked to read the message from the intent; the first
 * message found is handed to onMessage as the extra "body", with its "source".
 */
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseNotifyClickActivity extends Activity {

    public interface INotifyListener {
        String parseMsgFromIntent(Intent intent);

        String getMsgSource();
    }

    private static final List<INotifyListener> listeners = new CopyOnWriteArrayList<INotifyListener>();

    public static void addNotifyListener(INotifyListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        for (INotifyListener listener : listeners) {
            String body = listener.parseMsgFromIntent(intent);
            if (body != null) {
                intent.putExtra("body", body);
                intent.putExtra("source", listener.getMsgSource());
                break;
            }
        }
        onMessage(intent);
    }

    public void onMessage(Intent intent) {
    }
}
