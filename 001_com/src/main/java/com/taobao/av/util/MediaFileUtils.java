/*
 * Reads facts about picked videos and saves cover images: the path and byte size behind a URI, the
 * length of a video file, and a bitmap written as a JPEG. Failures come back as 0 or null rather
 * than as exceptions.
 */
package com.taobao.av.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;

public class MediaFileUtils {

    public static String getVideoPath(Context context, Uri uri) {
        // Delegates to UriUtils.getPath, so a URI that is neither file: nor content: gives null.
        return UriUtils.getPath(context, uri);
    }

    /** The video's length in ms, 0 when unknown. */
    public static int getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is a decimal string of milliseconds; a missing key gives 0, and a
            // value that isn't a number is caught below and also gives 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Runs on every path, including after a failed setDataSource.
                retriever.release();
            } catch (Exception e) {
                // released already
            }
        }
    }

    /** The size in bytes of the video behind the URI, 0 when unknown. */
    public static long getVideoSize(Context context, Uri uri) {
        String path = UriUtils.getPath(context, uri);
        // A local file is measured directly; otherwise the content provider is asked for its SIZE
        // column.
        if (path != null && new File(path).isFile()) {
            return new File(path).length();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            // No cursor or no row gives 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Saves the bitmap as a JPEG dir + name; its path, or null when it can't. */
    public static String savePhotoToSDCard(Bitmap bitmap, String dir, String name) {
        File file = new File(dir, name);
        // The folder is created first; the JPEG is written at quality 90.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            // The stream is closed before the path is returned; a failure while writing or closing
            // gives null.
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
