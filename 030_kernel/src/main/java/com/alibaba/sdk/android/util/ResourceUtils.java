package com.alibaba.sdk.android.util;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;

/** The app's resources looked up by name. */
public class ResourceUtils {

    /** The string resource of that name, or null when the app has none. */
    public static String getString(String name) {
        Context context = AlibabaSDK.getAppContext().getAndroidContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /** The id of the layout of that name, 0 when the app has none. */
    public static int getRLayout(String name) {
        return getIdentifier(name, "layout");
    }

    /** The id of the view id of that name, 0 when the app has none. */
    public static int getRId(String name) {
        return getIdentifier(name, "id");
    }

    private static int getIdentifier(String name, String type) {
        Context context = AlibabaSDK.getAppContext().getAndroidContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
