/*
 * Helpers for the recorder's files: the folder for temporary videos, copying one file over
 * another, and deleting by path.
 */
package com.taobao.av.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** The app's folder for temporary video files, on external storage when there is one. */
    public static String getDefaultFileDir(Context context) {
        // This is null when external storage is unavailable, so the app's internal folder is used
        // instead.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The result of mkdirs is ignored; the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }

    /** Copies src over dst, making dst's folder; false when it can't. */
    public static boolean copyFile(String src, String dst) {
        try {
            // The path is made absolute first, so a bare file name still has a parent folder to
            // create.
            new File(dst).getAbsoluteFile().getParentFile().mkdirs();
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies until read reports the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            // Any open, read, write or close failure gives false; dst may then hold part of the
            // copy.
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // A null path gives false without touching the disk.
        return path != null && new File(path).delete();
    }
}
