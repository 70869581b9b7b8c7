/*
 * Gates and performs MiPush registration. checkDevice passes only when four conditions hold: the
 * MiPushBroadcastReceiver component is declared, the app holds its package-scoped MIPUSH_RECEIVE
 * permission, the brand is xiaomi ignoring case, and a fixed system push package is installed with
 * versionCode at least 105. register runs that check and then calls MiPushClient.registerPush with
 * the given id and key, while unregister calls unregisterPush with no check. Both register and
 * unregister log and swallow exceptions.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 小米的推送注册类
 */
public class MiPushRegister {
    public static final String TAG = "MPS:MiPushRegister";

    static AmsLogger logger = AmsLogger.getLogger(TAG);

    private static final String MIPUSH_RECEIVER = "com.alibaba.sdk.android.push.MiPushBroadcastReceiver";
    private static final String PACKAGE_XIAOMI = "com.xiaomi.xmsf";
    /**
     * This is lower-cased once, so the brand check compares against "xiaomi".
     */
    private static final String XIAOMI = "Xiaomi".toLowerCase();

    // 当前手机的品牌信息, android.os.Build.BRAND
    private static final String phoneBrand = Build.BRAND;
    /**
     * This suffix is appended to the app's own package name; for example, com.example.app gives
     * com.example.app.permission.MIPUSH_RECEIVE.
     */
    private static final String MIPUSH_PERMISSION = ".permission.MIPUSH_RECEIVE";

    /**
     * 检测是否是小米的设备
     */
    public static boolean checkDevice(Context context) {
        // 首先检测Manifest配置
        if(!AmsGlobalHolder.isComponentExists(MIPUSH_RECEIVER, "receiver")) {
            logger.e("[AMS]"+MIPUSH_RECEIVER+"未配置");
            return false;
        }

        // 检查Manifest中的权限数据
        if(!AmsGlobalHolder.isPermissionGranted(context.getPackageName()+MIPUSH_PERMISSION)) {
            logger.e("[AMS]"+context.getPackageName()+MIPUSH_PERMISSION+"未配置");
            return false;
        }

        // 判断品牌是否是Mi
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo =null;
            boolean isSupport = false;
            // Comparing against the lower-cased brand makes the match case-insensitive, so
            // "Xiaomi" and "XIAOMI" both pass.
            if(TextUtils.equals(XIAOMI, phoneBrand.toLowerCase())){
                // If the package is not installed, getPackageInfo throws NameNotFoundException,
                // which the catch below turns into false.
                packageInfo = pm.getPackageInfo(PACKAGE_XIAOMI,PackageManager.GET_SERVICES);
                // A versionCode of 104 or lower fails; only 105 and above count as support.
                if (packageInfo != null && packageInfo.versionCode >= 105) {
                    isSupport= true;
                }
                if(isSupport){
                    logger.i("[AMS]MiPushRegister checkDevice flag=true");
                }else{
                    logger.i("[AMS]MiPushRegister checkDevice flag=false");
                }
                return isSupport;
            } else {
                logger.i("[AMS]MiPushRegister checkDevice flag=false");
                return false;
            }
        } catch (Throwable e) {
            logger.e("MiPushRegistar checkDevice error="+e);
            logger.i("[AMS]MiPushRegister checkDevice flag=false");
            return false;
        }
    }

    /**
     * 注册
     *
     * @param appContext 应用上下文
     * @param XIAOMI_ID 小米AppId
     * @param XIAOMI_KEY 小米AppKey
     */
    public static void register(Context appContext, String XIAOMI_ID, String XIAOMI_KEY) {
        try {
            if(checkDevice(appContext)) {
                logger.d("Register mipush.");
                // Registration is requested synchronously on the caller's thread with the id and
                // key exactly as passed in.
                MiPushClient.registerPush(appContext, XIAOMI_ID, XIAOMI_KEY);
            } else {
                logger.i("Device not support mipush, skip register mipush.");
            }
        } catch (Throwable t) {
            logger.e("Fail to register mipush", t);
        }
    }

    /**
     * Unlike register, no device check runs first, so unregistration is attempted on any device
     * and any failure is only logged.
     */
    public static void unregister(Context context) {
        try {
            logger.d("Unregister mipush");
            MiPushClient.unregisterPush(context);
        } catch (Throwable t) {
            logger.e("MiPush unregister error: ", t);
        }
    }
}
