/*
 * Stand-in for the share SDK: instead of its own share panel it offers the system's chooser with a
 * text share (subject: the title; text: the description and the URL; the image URL as an extra).
 */
package com.ut.share.business;

import android.app.Activity;
import android.content.Intent;

public class ShareBusiness {

    public static void share(Activity activity, String extra, ShareContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.title);
        send.putExtra(Intent.EXTRA_TEXT, (content.description == null || content.description.isEmpty()
                ? "" : content.description + " ") + content.url);
        send.putExtra("imageUrl", content.imageUrl);
        send.putExtra("businessId", content.businessId);
        activity.startActivity(Intent.createChooser(send, content.title));
    }
}
