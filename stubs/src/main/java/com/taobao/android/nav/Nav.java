/*
 * Stand-in for the URL router: toUri turns the URL into a VIEW intent (with the extras given)
 * for this app's own activities, and starts it, for a result when forResult was called from an
 * activity. It answers false when nothing in the app handles the URL.
 */
package com.taobao.android.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Nav {

    private final Context context;
    private int requestCode = -1;
    private Bundle extras;

    private Nav(Context context) {
        this.context = context;
    }

    public static Nav from(Context context) {
        return new Nav(context);
    }

    public Nav forResult(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Nav withExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public boolean toUri(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        if (requestCode >= 0 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }
}
