/*
 * Lenient string helpers: number parsing that turns null or malformed input into 0, a
 * null-or-empty test, and a lookup of one parameter in a Uri's encoded query. The lookup splits
 * the query on '&' and each part on '=', and returns the first non-empty decoded value whose raw
 * name equals the trimmed key, or an empty string.
 */
package com.taobao.av.util;

import android.net.Uri;
import android.text.TextUtils;

public class StringUtil {
	public static int parserInt(String str) {
		if (str == null)
			return 0;
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long parserLong(String str) {
		if (str == null)
			return 0;
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isEmpty(String str) {
		return (str == null || "".equals(str)) ? true : false;
	}

	public static String getQueryValue(Uri uri, String queryKey) {
		String value = "";
		if (null == uri || TextUtils.isEmpty(queryKey)) {
			return value;
		}

		queryKey = queryKey.trim();
		String querys = uri.getEncodedQuery();
		if (TextUtils.isEmpty(querys)) {
			return value;
		}

		String[] queryArr = querys.split("&");
		if (null == queryArr) {
			getQueryValue(querys, queryKey);
			return value;
		}

		int size = queryArr.length;
		for (int i = 0; i < size; i++) {
			value = getQueryValue(queryArr[i], queryKey);
			if (!TextUtils.isEmpty(value)) {
				break;
			}

		}
		return value;
	}

	private static String getQueryValue(String query, String queryKey) {
		String[] queryArr = query.split("=");
		if (null == queryArr || queryArr.length < 2) {
			return "";
		}

		if (queryArr[0].equals(queryKey)) {
			// Only the text between the first and second '=' is taken as the value, so "a=b=c"
			// gives "b".
			return Uri.decode(queryArr[1]);
		}

		return "";
	}

}
