package com.alibaba.sdk.android.ams.common.util;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /** The mobile services' folder in the app's cache, made if missing. */
    public static File getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "ams");
        dir.mkdirs();
        return dir;
    }
}
