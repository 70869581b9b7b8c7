/* Stand-in for the AppLink SDK: whether the device has the shopping client. */
package com.taobao.applink.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class TBAppLinkUtil {

    public static final String TAOBAO_PACKAGE = "com.taobao.taobao";

    public static boolean isSupportAppLinkSDK(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TAOBAO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
