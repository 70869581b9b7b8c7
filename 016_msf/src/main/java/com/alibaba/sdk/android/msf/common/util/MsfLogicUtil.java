package com.alibaba.sdk.android.msf.common.util;

public class MsfLogicUtil {

	/** The parts joined with the separator: {"a","b"} and ',' give "a,b". */
	public static String stringJoin(String[] parts, char separator) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				joined.append(separator);
			}
			joined.append(parts[i]);
		}
		return joined.toString();
	}
}
