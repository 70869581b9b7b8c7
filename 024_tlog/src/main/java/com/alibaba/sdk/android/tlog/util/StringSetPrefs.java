/*
 * Stores a string set in preferences as one string, each value followed by "|", e.g. {a, b} as
 * "a|b|"; empty sets write nothing.
 */
package com.alibaba.sdk.android.tlog.util;

import android.content.SharedPreferences;

import java.util.Set;

public final class StringSetPrefs {
	public static SharedPreferences.Editor putStringSetJoined(SharedPreferences.Editor editor, String key, Set<String> values) {
		String s = "";
		
		if (values != null && !values.isEmpty()) {
			for (Object obj : values.toArray()) {
				s += obj.toString();
				s += "|";
			}
			
			editor.putString(key, s);
		}
		
		return editor;
	}
}
