/*
 * Static entry point that sends custom analytics events for the media service. init sets up
 * UTTrackerHolder and the session id generator from the application context. report then turns a
 * UTData label and its properties into a custom hit and sends it through the holder's tracker. The
 * static flags here are also read by UTTrackerHolder, so set them before the first init.
 */
package com.alibaba.sdk.android.media.ut;

import android.content.Context;
import android.util.Log;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

public class UTAgent {

	static String userNick = null;
	static String mediaAppKey = null;

	/**
	 * Gates every Log call in this class and in UTTrackerHolder, so it must be on before init for
	 * init failures to be logged.
	 */
	static boolean enableLog = false;
	/**
	 * Read only inside UTTrackerHolder.init's one-time branch, so changing it after the first init
	 * has no effect.
	 */
	static boolean enableInitial = true;

	public static void init(Context context) {
		try {
			UTTrackerHolder.init(context.getApplicationContext());
			UTSessionIdGenerator.initialize(context.getApplicationContext());
		} catch (Throwable e) {
			if (enableLog) {
				Log.i("UTAgent", "UTAgent initial exception." + e.toString());
			}
		}
	}

	public static void setMediaAppkey(String appKey) {
		mediaAppKey = appKey == null ? "" : appKey;
	}

	public static void setUserNick(String nick) {
		userNick = nick;
	}
	
	public static String sessionID() {
		return UTSessionIdGenerator.generateSessionId();
	}

	public static String sessionHeader() {
		return "X-Media-Session-Id";
	}

	public static void setEnableLog(boolean enable) {
		enableLog = enable;
		if (enable) {
			UTAnalytics.getInstance().turnOnDebug();
		}
	}

	public static void enableInitial(boolean enable) {
		enableInitial = enable;
	}

	public static void report(UTData data) {
		try {
			// Before init the holder is null, so holder.tracker throws a NullPointerException that
			// the inner catch logs as a failed report.
			UTTrackerHolder holder = UTTrackerHolder.getInstance();
			try {
				UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(data.getLable());
				builder.setProperties(data.getProperties());
				holder.tracker.send(builder.build());
			} catch (Exception e) {
				if (enableLog) {
					Log.e("UTDataReport", "UT data report failed." + e.toString());
				}
			}
		} catch (Throwable e) {
			if (enableLog) {
				Log.i("UTAgent", "UTAgent report exception." + e.toString());
			}
		}
	}
}
