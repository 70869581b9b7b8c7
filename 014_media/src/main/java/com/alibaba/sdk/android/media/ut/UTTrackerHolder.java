/*
 * Holds the UT tracker used for media reports. On the first initialize call it can also configure
 * the shared UTAnalytics instance before creating the holder. getInstance returns null until
 * initialize has run.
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

final class UTTrackerHolder {

    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private static UTTrackerHolder instance;

    /**
     * This is resolved when the constructor runs at the end of initialize, after the UTAnalytics
     * setup, and it takes the tracker named ALBBMediaService.
     */
    UTTracker tracker = UTAnalytics.getInstance().getTracker("ALBBMediaService");

    private UTTrackerHolder() {
    }

    public static void initialize(final Context context) {
        // The flag flips before setup, so only the first call configures anything, and a failure
        // in the setup below still leaves the holder created.
        if (initialized.compareAndSet(false, true)) {

            // With enableInitial false, none of the UTAnalytics settings below are applied and
            // only the holder is created.
            if (UTAgent.enableInitial) {
                try {
                    //close crash handler
                    UTAnalytics.getInstance().turnOffCrashHandler();
                    UTAnalytics.getInstance().setContext(context);
                    if (context instanceof Application) {
                        UTAnalytics.getInstance().setAppApplicationInstance((Application) context);
                    }
                    UTAnalytics.getInstance().setChannel("91");

                    UTAnalytics.getInstance().setRequestAuthentication(new UTBaseRequestAuthentication(
                            "YOUR_APP_KEY", "YOUR_APP_SECRET"));
                    UTPageHitHelper.getInstance().turnOffAutoPageTrack();

                    if (UTAgent.enableLog) {
                        Log.i("UTDataReport", "AlibabaSDK doesn't exist, need to init UTAnalytics.");
                    }
                } catch (Throwable e) {
                    if (UTAgent.enableLog) {
                        Log.i("UTDataReport", "UTAnalytics initial exception."+ e.toString());
                    }
                }
            }

            instance = new UTTrackerHolder();
        }
    }

    public static UTTrackerHolder getInstance() {
        return instance;
    }

}
