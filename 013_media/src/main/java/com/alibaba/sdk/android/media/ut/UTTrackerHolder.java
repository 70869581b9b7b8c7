/*
 * Runs the analytics SDK setup once and holds the tracker named "ALBBMediaService" that
 * UTAgent.report sends through. The first init call wins an atomic flag. If UTAgent.enableInitial
 * is set, it then configures the SDK globals. The holder instance is created either way.
 * getInstance returns null until that first init finishes.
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
 * UT Holder
 *
 */
final class UTTrackerHolder {

	/**
	 * compareAndSet lets exactly one caller run the init body, even when calls race; every later
	 * call does nothing, even if the first setup threw.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	private static UTTrackerHolder instance;

	UTTracker tracker;

	private UTTrackerHolder() {
		// The tracker is fetched in the constructor, which init calls only after the optional SDK
		// configuration, so it is created after that setup.
		tracker = UTAnalytics.getInstance().getTracker("ALBBMediaService");
	}

	/**
	 * @brief init UTHolder - run only once
	 */
	public static void init(Context context) {
		if (initialized.compareAndSet(false, true)) {
			if (UTAgent.enableInitial) {
				try {
					UTAnalytics.getInstance().turnOffCrashHandler();
					UTAnalytics.getInstance().setContext(context);
					// The application instance is registered only when a real Application is
					// passed; UTAgent passes getApplicationContext.
					if (context instanceof Application) {
						Application app = (Application) context;
						UTAnalytics.getInstance().setAppApplicationInstance(app);
					}
					UTAnalytics.getInstance().setChannel("91");
					UTAnalytics.getInstance().setRequestAuthentication(new UTBaseRequestAuthentication("YOUR_UT_APPKEY", "YOUR_UT_APPKEY_SECRET"));
					UTPageHitHelper.getInstance().turnOffAutoPageTrack();
					if (UTAgent.enableLog) {
						Log.i("UTDataReport", "AlibabaSDK doesn't exist, need to init UTAnalytics.");
					}
				} catch (Throwable e) {
					if (UTAgent.enableLog) {
						Log.i("UTDataReport", "UTAnalytics initial exception." + e.toString());
					}
				}
			}
			// Built outside the enableInitial and try blocks, so a tracker exists even when SDK
			// configuration was skipped or failed.
			instance = new UTTrackerHolder();
		}
	}

	/**
	 * @brief Returns the singleton holder.
	 * @return The singleton holder, or null before init.
	 */
	public static UTTrackerHolder getInstance() {
		return instance;
	}
}
