/*
 * Sends one custom analytics event per call to the "MediaService" tracker. The event records size,
 * interval, state, SDK version, network type and optional failure details, and a summary line is
 * logged afterwards.
 */
package com.alibaba.sdk.android.media;

import android.util.Log;

import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;

import java.util.Map;

public final class UtReport {

	/**
	 * Looked up once when the class loads. If it is null, every report call only logs an error and
	 * returns without sending or writing the summary log.
	 */
	private static final UTTracker tracker = UTAnalytics.getInstance().getTracker("MediaService");
	
	public static void report(String label, long size, long interval, int state, FailReason reason) {
		if(tracker == null){
			Log.e("UtminiReport", " TRACKER ==  null ");
			return;
		}
		
		try{
			UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(label);
			builder.setProperty("size", String.valueOf(size));
			builder.setProperty("interval", String.valueOf(interval));
			builder.setProperty("state", String.valueOf(state));
			builder.setProperty("sdkVersion", Config.SDK_VERSION);
			builder.setProperty("netType", NetUtils.getNetState().getFormat());
			
			if(reason != null){
				builder.setProperty("failMessage", reason.getMessage());
				// failCode is added only for positive codes, so a reason with code zero or below
				// sends just its message.
				if(reason.getCode() > 0){
					builder.setProperty("failCode", String.valueOf(reason.getCode()));
				}
			}
			
			Map<String, String> event = builder.build();
			tracker.send(event);
			
		}catch(Throwable e){
			// Any Throwable from building or sending is printed and swallowed, so reporting never
			// throws to the caller.
			e.printStackTrace();
		}finally{
			
			// The finally block logs whether or not sending succeeded. Interval is left out of
			// this log line.
			String fail = "";
			if(reason!=null){
				fail = reason.toString();
			}
			
			Log.i("UtminiReport", "- label:" + label 
								+ " size:" + size 
								+ " state:" + state 
								+ " failReason:" + fail);
		}
	}
}
