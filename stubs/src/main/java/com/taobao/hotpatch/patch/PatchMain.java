/*
 * Stand-in for the vendor hot-patch loader, which runs a patch APK's hook code through dexposed.
 * This plain one checks that the patch is there and is a readable package, and loads nothing.
 */
package com.taobao.hotpatch.patch;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipFile;

public final class PatchMain {

    private PatchMain() {
    }

    public static PatchResult load(Context context, String apkPath, HashMap<String, Object> params) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            return new PatchResult(false, PatchResult.FILE_NOT_FOUND, "no patch at " + apkPath);
        }
        try {
            new ZipFile(apk).close();
            return new PatchResult(true, 0, null);
        } catch (Exception e) {
            return new PatchResult(false, PatchResult.FILE_INVALID, "not a package: " + e.getMessage());
        }
    }
}
