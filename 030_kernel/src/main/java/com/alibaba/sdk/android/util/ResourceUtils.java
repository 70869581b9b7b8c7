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
}
