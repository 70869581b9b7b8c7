/*
 * Static helpers that inspect the app's own package: whether a component of a given kind is
 * declared, whether a permission is granted, and whether code runs in the main process.
 * isMainProcess takes the process name declared in the application info and compares it with the
 * name getProcessName finds for the current pid by scanning the running processes.
 */
package com.alibaba.sdk.android.push.impl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class ThirdPushUtils {

    /**
     * The component name is joined with the app's own package name. Only "service", "activity" and
     * "receiver" are looked up; any other type yields false, as does a NameNotFoundException, so
     * true means the manifest declares that component.
     */
    public static boolean isComponentExists(Context androidAppContext ,String componentName, String type) {
        PackageManager pm = androidAppContext.getPackageManager();
        String packageName = androidAppContext.getPackageName();
        ComponentName cn = new ComponentName(packageName, componentName);

        boolean result = true;
        try {
            if (type.equals("service")) {
                pm.getServiceInfo(cn, PackageManager.GET_SERVICES);
            } else if (type.equals("activity")) {
                pm.getActivityInfo(cn, PackageManager.GET_ACTIVITIES);
            } else if (type.equals("receiver")) {
                pm.getReceiverInfo(cn, PackageManager.GET_RECEIVERS);
            } else {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AMS", "component:" + componentName +" not found!");
            result = false;
        }
        return result;
    }

    public static boolean isPermissionGranted(Context androidAppContext ,String permission) {
        PackageManager pm = androidAppContext.getPackageManager();
        // The check is made against this app's package, not the calling process.
        boolean permissionGranted = PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, androidAppContext.getPackageName());
        return permissionGranted;
    }


    /**
     * 判断当前进程是否是主进程
     */
    public static boolean isMainProcess(Context context) {
        // Stays empty if the package lookup fails, which later forces a false result.
        String mainProcessName = "";
        String currentProcessName = "";
        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            mainProcessName = applicationInfo.processName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        currentProcessName = getProcessName(context, Process.myPid());

        // The empty check stops a failed lookup from matching; the comparison ignores case, and an
        // unmatched pid yields "" and so false.
        if (!mainProcessName.equals("") && mainProcessName.equalsIgnoreCase(currentProcessName)) {
            return true;
        }
        return false;
    }

    /**
     * 获取指定 pid 的进程名称
     *
     * @return 进程名
     */
    public static String getProcessName(Context context, int pID) {
        // Returned unchanged when no running process has the given pid.
        String processName = "";
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
                    .next());
            try {
                // The loop does not stop at a match, so the last entry with this pid wins.
                if (info.pid == pID) {
                    processName = info.processName;
                }
            } catch (Exception e) {
                Log.e("AMS", "获取进程名失败");
            }
        }
        return processName;
    }
}
