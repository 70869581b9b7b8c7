/*
 * Configures the UTAnalytics library at most once per process and keeps one tracker for the media
 * service's hits. init is guarded by an atomic flag, so only the first call configures UTAnalytics
 * and creates the holder, and getInstance returns that holder or null before then. When the
 * AlibabaSDK class is on the classpath, UTAnalytics is left to that SDK and only the crash-handler
 * and automatic page-tracking settings are applied here.
 */
package com.alibaba.sdk.android.media.ut;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTPageHitHelper;
import com.ut.mini.UTTracker;
import com.ut.mini.core.sign.UTBaseRequestAuthentication;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UTTracker的单例，以免多次赋值、实例化UTTracker
 */
final class UTTrackerHolder {

    private static UTTrackerHolder instance;
    /**
     * Obtained once in the constructor under the single tracker name used for all media hits.
     */
    UTTracker tracker = null;
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private UTTrackerHolder() {
        tracker= UTAnalytics.getInstance().getTracker("ALBBMediaService");
    }

    /**
     * 初始化UTAnalytics
     */
    public static void init(Context context) {

        // compareAndSet lets exactly one caller through; the flag stays set even if that attempt
        // throws, so init is never retried, and a concurrent caller can return before instance is
        // assigned.
        if (initialized.compareAndSet(false, true)) {
            try {
                UTAnalytics.getInstance().turnOffCrashHandler();
                try {
                    //如果不存在AlibabaSDK类，则说明AlibabaSDK中没有初始化UTAnalytics
                    Class.forName("com.alibaba.sdk.android.AlibabaSDK");
                } catch (ClassNotFoundException e) {
                    //初始化UTAnalytics
                    UTAnalytics.getInstance().setContext(context);
                    // Only an Application context is registered as the application instance; any
                    // other context is still passed to setContext above.
                    if (context instanceof Application) {
                        UTAnalytics.getInstance().setAppApplicationInstance((Application) context);
                    }
                    UTAnalytics.getInstance().setChannel("91");

                    //在此处替换自己线上应用的appKey和appSecret
                    UTBaseRequestAuthentication mUTBaseRequestAuthentication = new UTBaseRequestAuthentication("YOUR_APP_KEY", "YOUR_APP_SECRET");
                    UTAnalytics.getInstance().setRequestAuthentication(mUTBaseRequestAuthentication);
                    if (UTAgent.enableLog) {
                        Log.i("UTDataReport", "AlibabaSDK doesn't exist, need to init UTAnalytics.");
                    }
                }
                //关闭页面自动track
                UTPageHitHelper.getInstance().turnOffAutoPageTrack();

            } catch (Throwable e) {
                if (UTAgent.enableLog) {
                    Log.i("UTDataReport", "UTAnalytics initial exception." + e.toString());
                }
            }
            // Created outside the try so the holder exists even when the configuration above
            // threw; an exception from the constructor itself propagates to the caller.
            instance = new UTTrackerHolder();
        }
    }

    /**
     * Returns null until init has assigned the holder.
     */
    public static UTTrackerHolder getInstance() {
        return instance;
    }

}
