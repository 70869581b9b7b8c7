/*
 * Decides whether the Huawei push channel applies and, if so, requests a token. checkDevice
 * requires the HuaWeiReceiver component to be declared and the device brand to be huawei or honor,
 * ignoring case. register runs that check and then calls PushReceiver.getToken on a new background
 * thread, returning without waiting for any result. Failures in register are logged, never thrown.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.os.Build;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.huawei.android.pushagent.PushReceiver;

/**
 * 华为的推送注册类
 */
public class HuaWeiRegister {
    public static final String TAG = "MPS:HuaWeiRegister";

    static AmsLogger logger = AmsLogger.getLogger(TAG);

    /**
     * This must match the receiver's name as declared in the manifest; otherwise checkDevice
     * returns false before looking at the brand.
     */
    private static final String HUAWEI_RECEIVER = "com.alibaba.sdk.android.push.HuaWeiReceiver";

    // 当前手机的品牌信息, android.os.Build.BRAND
    private static final String phoneBrand = Build.BRAND;

    /**
     * 检测是否是华为的设备
     */
    public static boolean checkDevice(Context context) {
        // 首先检测Manifest配置
        if(!AmsGlobalHolder.isComponentExists(HUAWEI_RECEIVER, "receiver")) {
            logger.e("[AMS]"+HUAWEI_RECEIVER+"未配置");
            return false;
        }
        // 判断品牌是否是HuaWei或Honor
        try {
            // The comparison ignores case, so "HUAWEI", "Huawei" and "HONOR" all pass and every
            // other brand returns false. A null Build.BRAND would throw here and be handled by the
            // catch as unsupported.
            if(phoneBrand.equalsIgnoreCase("huawei") || phoneBrand.equalsIgnoreCase("honor")) {
                logger.i("[AMS]HuaWeiRegister checkDevice flag=true");
                return true;
            } else {
                logger.i("[AMS]HuaWeiRegister checkDevice flag=false");
                return false;
            }
        } catch (Throwable e) {
            logger.e("HuaWeiRegister checkDevice error="+e);
            logger.i("[AMS]HuaWeiRegister checkDevice flag=false");
            return false;
        }
    }

    /**
     * 注册
     */
    public static void register(final Context appContext) {
        try {
            if(checkDevice(appContext)) {
                // getToken runs off the caller's thread. The started thread is not kept, so
                // nothing here can join or cancel it.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        logger.e("Register huawei push.");
                        PushReceiver.getToken(appContext);
                    }
                };
                new Thread(runnable).start();
            } else {
                logger.e("Device not support huawei push, skip register huawei push.");

            }
        } catch (Throwable t) {
            // Errors from checkDevice or from starting the thread end here and are not passed to
            // the caller.
            logger.e("Fail to register huawei push", t);
        }
    }
}
