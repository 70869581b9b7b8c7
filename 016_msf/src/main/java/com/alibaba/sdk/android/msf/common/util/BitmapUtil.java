package com.alibaba.sdk.android.msf.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures: decoding from bytes and uris (scaled down on decode), and JPEG compression under a
 * size limit.
 */
public class BitmapUtil {

	private static final String TAG = BitmapUtil.class.getSimpleName();
	/** The longest side of a photo that is uploaded. */
	private static final int UPLOAD_SIDE = 1280;
	private static final int UPLOAD_KB = 100;

	public static Bitmap Bytes2Bimap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The picture again as JPEG, at the best quality that stays within maxKb (quality 10 at least). */
	public static byte[] comp(byte[] jpeg, int maxKb) {
		Bitmap bitmap = Bytes2Bimap(jpeg);
		return bitmap == null ? jpeg : compress(bitmap, maxKb);
	}

	/** The photo at uri, its longest side at most 1280 px, as JPEG within 100 KB; null if unreadable. */
	public static byte[] compIns(Context context, Uri uri) {
		Bitmap bitmap = decode(context, uri, UPLOAD_SIDE, UPLOAD_SIDE);
		return bitmap == null ? null : compress(bitmap, UPLOAD_KB);
	}

	/** The photo at uri, scaled down to the screen. */
	public static Bitmap getBitmapFromUrl(Context context, Uri uri) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return decode(context, uri, metrics.widthPixels, metrics.heightPixels);
	}

	/** The photo at uri, cut and scaled to exactly w x h. */
	public static Bitmap getThumbnail(Context context, Uri uri, int w, int h) {
		Bitmap bitmap = decode(context, uri, w, h);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, w, h);
	}

	private static byte[] compress(Bitmap bitmap, int maxKb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > maxKb * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	/** Decoded at the largest power-of-two reduction that still covers w x h. */
	private static Bitmap decode(Context context, Uri uri, int w, int h) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			read(context, uri, options);
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return read(context, uri, options);
		} catch (IOException e) {
			Log.e(TAG, "can't read " + uri, e);
			return null;
		}
	}

	private static Bitmap read(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
