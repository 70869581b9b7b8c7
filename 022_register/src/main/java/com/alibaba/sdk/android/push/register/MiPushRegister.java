/*
 * Registers the app with the Xiaomi push SDK only in the main process, only on a Xiaomi-brand
 * device whose com.xiaomi.xmsf package has versionCode 105 or higher, and only after the required
 * receivers, services and permission are confirmed. Each failed check logs and returns early, so
 * no partial setup occurs. On success, register first adds a listener to BaseNotifyClickActivity
 * that pulls message content from notification-click intents. It then calls
 * MiPushClient.registerPush on a new background thread. unregister likewise calls
 * MiPushClient.unregisterPush on a new thread.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.impl.ThirdPushUtils;
import com.taobao.agoo.BaseNotifyClickActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * 处理小米推送平台的注册和回调相关的业务逻辑
 *
 */
public class MiPushRegister {

    public static final String TAG = "MPS:MiPushRegister";
    static AmsLogger logger = AmsLogger.getLogger(TAG);

    private static final String MIPUSH_RECEIVER = "com.alibaba.sdk.android.push.MiPushBroadcastReceiver";
    private static final String PUSH_MSG_HANDLER = "com.xiaomi.mipush.sdk.PushMessageHandler";
    private static final String MSG_HANDLE_SERVICE = "com.xiaomi.mipush.sdk.MessageHandleService";
    private static final String NETWORK_STATUS_RECEIVER = "com.xiaomi.push.service.receivers.NetworkStatusReceiver";

    /**
     * A suffix, not a full name: it is appended to the app's runtime package name, so package
     * "com.example.app" gives "com.example.app.permission.MIPUSH_RECEIVE".
     */
    private static final String MIPUSH_PERMISSION = ".permission.MIPUSH_RECEIVE";
    private static final String PACKAGE_XIAOMI = "com.xiaomi.xmsf";
    /**
     * Both this constant and the brand are lowercased before comparing, so "Xiaomi", "XIAOMI" and
     * "xiaomi" all match.
     */
    private static final String XIAOMI = "Xiaomi".toLowerCase();
    private static final String phoneBrand = Build.BRAND;

    /**
     * Returns true only for a Xiaomi brand with xmsf versionCode of at least 105, so 104 gives
     * false. A missing xmsf package makes getPackageInfo throw; the catch logs it and the method
     * falls through to return false.
     */
    public static boolean checkDevice(final Context context) {
        boolean flag = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pi = null;
            Boolean xiaomiSupport = Boolean.FALSE;
            if (TextUtils.equals(XIAOMI, phoneBrand.toLowerCase())) {
                pi = packageManager.getPackageInfo(PACKAGE_XIAOMI, PackageManager.GET_SERVICES);
                if(pi != null && pi.versionCode >= 105) {
                    xiaomiSupport = Boolean.TRUE;
                }
                flag = xiaomiSupport;
                if(flag) {
                    logger.i("[AMS]MiPushRegister checkDevice flag=" + flag);
                } else {
                    logger.i("[AMS]MiPushRegister checkDevice flag=" + flag);
                }
            } else {
                logger.i("[AMS]MiPushRegister checkDevice flag=" + flag);
            }
            return flag;
        } catch (Throwable e) {
            logger.e("MiPushRegistar checkDevice error=" + e);
        }
        logger.i("[AMS]MiPushRegister checkDevice flag=" + flag);
        return flag;
    }

    /**
     * 小米SDK注册
     * @param appContext
     * @param XIAOMI_ID
     * @param XIAOMI_KEY
     */
    public static void register(final Context appContext, final String XIAOMI_ID, final String XIAOMI_KEY) {
        try {
            // Calls from any other process return silently, so the listener and SDK registration
            // are only set up from the main process.
            if (!ThirdPushUtils.isMainProcess(appContext)) {
                return;
            }
            if (!checkDevice(appContext)) {
                logger.i("Device not support mipush, skip register mipush.");
                return;
            }

            // The manifest checks run in this order and stop at the first missing entry, logging
            // its name followed by "not configured" in Chinese.
            if (!ThirdPushUtils.isComponentExists(appContext, MIPUSH_RECEIVER, "receiver")) {
                logger.e("[AMS]" + MIPUSH_RECEIVER + "未配置");
                return;
            }

            if (!ThirdPushUtils.isComponentExists(appContext, PUSH_MSG_HANDLER, "service")) {
                logger.e("[AMS]" + PUSH_MSG_HANDLER + "未配置");
                return;
            }

            if (!ThirdPushUtils.isComponentExists(appContext, MSG_HANDLE_SERVICE, "service")) {
                logger.e("[AMS]" + MSG_HANDLE_SERVICE + "未配置");
                return;
            }

            if (!ThirdPushUtils.isPermissionGranted(appContext, appContext.getPackageName() + MIPUSH_PERMISSION)) {
                logger.e("[AMS]" + appContext.getPackageName() + MIPUSH_PERMISSION + "未配置");
                return;
            }

            if (!ThirdPushUtils.isComponentExists(appContext, NETWORK_STATUS_RECEIVER, "receiver")) {
                logger.e("[AMS]" + NETWORK_STATUS_RECEIVER + "未配置");
                return;
            }

            logger.d("Register mipush.");
            // The listener is added before the registration thread starts, and each successful
            // call to register passes a new listener instance.
            BaseNotifyClickActivity.addNotifyListener(new XiaoMiNotifyListener());
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    registerMiPush(XIAOMI_ID, XIAOMI_KEY, appContext);
                }
            };
            // Registration runs off the caller's thread. The outer catch covers only creating and
            // starting the thread, so registerMiPush handles its own errors.
            new Thread(task).start();
        } catch (Throwable t) {
            logger.e("Fail to register mipush", t);
        }
    }

    /**
     * Catches Throwable so that a failing SDK call on the background thread only logs.
     */
    private static void registerMiPush(final String XIAOMI_ID, final String XIAOMI_KEY, Context context) {
        try {
            MiPushClient.registerPush(context, XIAOMI_ID, XIAOMI_KEY);
        } catch (Throwable e) {
            logger.e("registerMiPush handleRegister error=" + e);
        }
    }

    /**
     * No process or device check is made here. The catch covers thread creation and start only,
     * not code inside run.
     */
    public static void unregister(final Context context) {
        try {
            logger.d("Unregister mipush");
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    MiPushClient.unregisterPush(context);
                }
            };
            new Thread(task).start();
        } catch (Throwable t) {
            logger.e("MiPush unregister error: ", t);
        }
    }

    private static class XiaoMiNotifyListener implements BaseNotifyClickActivity.INotifyListener {
        @Override
        public String parseMsgFromIntent(Intent intent) {
            String miNotifyData = null;
            try {
                // Expects a MiPushMessage under "key_message". A missing extra makes message null,
                // and getContent then throws NullPointerException, while a wrong type throws
                // ClassCastException. Both are caught, so the method returns null.
                MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
                miNotifyData = message.getContent();
            } catch (Exception e) {
                logger.e("parse exception:", e);
            }
            logger.i("xiaomi parseMsgFromIntent:" + miNotifyData);
            return miNotifyData;
        }

        @Override
        public String getMsgSource() {
            // This source tag is also what toString reports, for example "INotifyListener:xiaomi".
            return "xiaomi";
        }

        @Override
        public String toString() {
            return "INotifyListener:" + getMsgSource();
        }
    }
}
