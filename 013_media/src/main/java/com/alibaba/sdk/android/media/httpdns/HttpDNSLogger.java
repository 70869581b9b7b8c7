/*
 * Sends debug and warning messages to the Android log under one tag, but only while the static
 * flag is on. The flag is off by default and is toggled by HttpDNS.enableLog.
 */
package com.alibaba.sdk.android.media.httpdns;

import android.util.Log;

final class HttpDNSLogger {
	private static boolean enabled = false;
	
	public static void setEnabled(boolean enabled) {
		HttpDNSLogger.enabled = enabled;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	protected static void debug(String log) {
		if (enabled) {
			Log.d("HttpDNS", log);
		}
	}
	
	protected static void warn(String log) {
		if (enabled) {
			Log.w("HttpDNS", log);
		}
	}
}
