package com.taobao.av.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.im.Util;

public class SystemUtil {

    public static Application sApplication;

    /** Whether the app was built debuggable; logging depends on it. */
    public static boolean isApkDebugable() {
        return sApplication != null
                && (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The id of the front camera on this model (some models swap front and back). */
    public static int getCameraFacingFront() {
        return Util.getCameraFacingFront(Build.MODEL);
    }
}
