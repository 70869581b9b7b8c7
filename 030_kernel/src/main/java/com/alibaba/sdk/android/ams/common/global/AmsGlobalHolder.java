/*
 * Gives the mobile services their shared values by reading the kernel's app context, plus a fixed
 * platform and a per-environment config server. Every getter that reaches the app context needs
 * AlibabaSDK.init to have run first. Before that, AlibabaSDK.getAppContext() is null and the call
 * throws NullPointerException.
 */
package com.alibaba.sdk.android.ams.common.global;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.Environment;

/** What the mobile services share: the app's context and environment (the kernel's), the platform and the server addresses. */
public class AmsGlobalHolder {

    public static Context getAndroidAppContext() {
        return AlibabaSDK.getAppContext().getAndroidContext();
    }

    public static Environment getEnvironment() {
        return AlibabaSDK.getAppContext().getEnvironment();
    }

    public static AmsPlatform getPlatform() {
        return AmsPlatform.ANDROID;
    }

    public static String getPackageName() {
        return getAndroidAppContext().getPackageName();
    }

    /** The mobile config server of the environment. */
    public static String getConfigUrl() {
        // Only ONLINE, TEST and PRE have a server; SANDBOX ends in IllegalStateException.
        switch (getEnvironment()) {
            case ONLINE:
                return "http://manager.channel.aliyun.com/config.html?dpa=1";
            case TEST:
                return "http://10.101.108.10/config.html?dpa=1";
            case PRE:
                return "http://manager.pre.channel.aliyun.com/config.html?dpa=1";
            default:
                throw new IllegalStateException("Env " + getEnvironment() + " is illegal!");
        }
    }

    /** Whether the manifest declares the component: type is "receiver", "service", "activity" or "provider". */
    public static boolean isComponentExists(String className, String type) {
        // Any type other than the four named is treated as an activity.
        int flags = "receiver".equals(type) ? PackageManager.GET_RECEIVERS : "service".equals(type)
                ? PackageManager.GET_SERVICES : "provider".equals(type) ? PackageManager.GET_PROVIDERS
                : PackageManager.GET_ACTIVITIES;
        try {
            PackageInfo info = getAndroidAppContext().getPackageManager().getPackageInfo(getPackageName(), flags);
            // Picks the array that matches the flags. The array is null when the manifest declares
            // none of that kind, so it is read as empty.
            ComponentInfo[] components = "receiver".equals(type) ? info.receivers : "service".equals(type)
                    ? info.services : "provider".equals(type) ? info.providers : info.activities;
            for (ComponentInfo component : components == null ? new ComponentInfo[0] : components) {
                if (className.equals(component.name)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup also gives false.
            return false;
        }
        return false;
    }

    public static boolean isPermissionGranted(String permission) {
        // Checks the permission of the app itself or of the process calling into it over IPC.
        return getAndroidAppContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
