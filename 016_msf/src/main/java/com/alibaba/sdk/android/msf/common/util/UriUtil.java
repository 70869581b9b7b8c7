/*
 * Two device helpers: whether a network is connected, and the file path behind a picture uri.
 */
package com.alibaba.sdk.android.msf.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtil {

	/** Whether the device has a connected network. */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as not connected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The file path of a file: or media content: uri, null when it has none. */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A uri with no scheme is taken as a bare path, for example /sdcard/a.jpg.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		String path = null;
		// Other schemes are asked for the media DATA column; a null cursor, an empty result or a
		// missing column leaves path null.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (index > -1) {
					path = cursor.getString(index);
				}
			}
			// Closed whether or not a row was read.
			cursor.close();
		}
		return path;
	}
}
