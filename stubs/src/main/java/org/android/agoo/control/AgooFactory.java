/*
 * Stand-in for the push channel's message intake. A message that a vendor channel received
 * is kept in the channel's store (the app's preferences "agoo", "messages": a JSON array of
 * {source, body}), from where the channel hands it on.
 */
package org.android.agoo.control;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgooFactory {

    private Context context;

    public void init(Context context, Object notifyManager, Object messageService) {
        this.context = context;
    }

    public void msgRecevie(byte[] message, String source) {
        SharedPreferences store = context.getSharedPreferences("agoo", Context.MODE_PRIVATE);
        synchronized (AgooFactory.class) {
            try {
                JSONArray messages = new JSONArray(store.getString("messages", "[]"));
                messages.put(new JSONObject().put("source", source).put("body", new String(message, "UTF-8")));
                store.edit().putString("messages", messages.toString()).commit();
            } catch (Exception e) {
                throw new IllegalArgumentException("bad message", e);
            }
        }
    }
}
