/*
 * Loads a native library from a private copy in the app's files directory. loadFileSo looks for
 * lib<name>bk<version>.so there and, if it is missing, extracts lib<name>.so from the lib/<abi>/
 * folder of the app's own APK. It then loads the file by absolute path with System.load.
 * Extraction first deletes every copy of that library, and a failed load deletes the copy, so a
 * later call extracts again. getFileSoPath and the openFileOutput name in unzipFileSo must produce
 * the same file name.
 */
package com.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SoInstallMgr {
    private static String TAG = "SoInstallMgr";
    private static final String ARMEABI = "armeabi";
    private static final String ARM64_V8A = "arm64-v8a";
    private static final String X86 = "x86";
    private static final String X86_64 = "x86_64";

    /**
     * Returns true once the library is loaded. Example: libname "foo" and version "2" give
     * files/libfoobk2.so. If that file is absent it is extracted first, and a failed extraction
     * returns false without trying to load. NoClassDefFoundError is rethrown; any other load
     * failure is logged, the copy is removed and false is returned.
     */
    public static boolean loadFileSo(String libname, String version, Context mContext) {
        if (Config.IS_DEBUG) {
            Log.d(TAG, "loadFileSo:" + libname);
        }
        String file = getFileSoPath(libname, version, mContext);
        File soFile = new File(file);
        if (!soFile.exists()) {
            if (Config.IS_DEBUG) {
                Log.d(TAG, "--- " + file + " is not exist.");
            }
            if (!unzipFileSo(libname, version, mContext)) {
                return false;
            }
        }

        try {
            System.load(getFileSoPath(libname, version, mContext));
            return true;
        } catch (NoClassDefFoundError t) {
            throw t;
        } catch (Throwable e) {
            // deleteFile takes a name relative to the files directory, where the copy was written.
            // Removing it makes the next call extract a fresh one.
            mContext.deleteFile(soFile.getName());

            if (Config.IS_DEBUG) {
                Log.e(TAG, "loadFileSo " + libname + ",e=" + e.getMessage() + " name:" + soFile.getName(), e);
            }
            return false;
        }
    }

    static boolean unzipFileSo(String libname, String version, Context mContext) {
        if (Config.IS_DEBUG) {
            Log.d(TAG, "--- unzipFileSo.");
        }
        // Deletes every copy of this library in the files directory, which removes copies left
        // by other versions.
        cleanHistorySoFiles(libname, mContext);

        // An unsupported ABI gives an empty type. The code still continues, with the path
        // lib//lib<name>.so, and returns false if the APK has no such entry.
        String cpuType = getCpuType();
        if (TextUtils.isEmpty(cpuType)) {
            if(Config.IS_DEBUG){
                Log.e(TAG, "This cpu type is not support.");
            }
        }
        String soLibDirPath = "lib/" + cpuType + "/";
        String sourcePath = soLibDirPath + "lib" + libname + ".so";
        if (Config.IS_DEBUG) {
            Log.d(TAG, "--- sourcePath:" + sourcePath);
        }

        ZipFile zipFile = null;
        try {
            String zipPath = "";
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            // sourceDir is the installed APK, which is opened here as a zip archive.
            zipPath = appInfo.sourceDir;
            zipFile = new ZipFile(zipPath);
            ZipEntry entry = zipFile.getEntry(sourcePath);
            if (entry == null) {
                zipFile.close();
                return false;
            }
            Log.d(TAG, "--- begin unzip file");
            InputStream in = null;
            FileOutputStream os = null;
            FileChannel channel = null;
            int count = 0;
            try {
                in = zipFile.getInputStream(entry);
                // MODE_PRIVATE overwrites any file of the same name. The name must equal the one
                // getFileSoPath builds, or loadFileSo will not find it.
                os = mContext.openFileOutput("lib" + libname + "bk" + version + ".so", Context.MODE_PRIVATE);
                channel = os.getChannel();
                byte[] buffers = new byte[1024];
                int realLength;
                // Copies in 1024-byte chunks until read returns -1 at end of stream; count keeps
                // the total bytes written.
                while ((realLength = in.read(buffers)) > 0) {
                    channel.write(ByteBuffer.wrap(buffers, 0, realLength));
                    count += realLength;
                }

                if (Config.IS_DEBUG) {
                    Log.i(TAG, "so filesize:" + count);
                }
                if (Config.IS_DEBUG) {
                    Log.i(TAG, "so entry  filesize:" + entry.getSize());
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (zipFile != null) {
                    zipFile.close();
                    zipFile = null;
                }
            }

            // An entry that produced no bytes counts as a failed extraction.
            if (count <= 0) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (Config.IS_DEBUG) {
                Log.e(TAG, "unzip fail:" + libname + ",e=" + e.getMessage(), e);
            }
            return false;
        }
        return true;
    }

    /**
     * Deletes every regular file in the files directory whose name starts with lib<name>bk and
     * ends with .so. This includes the current version's copy, so extraction always writes a fresh
     * file.
     */
    private static void cleanHistorySoFiles(String libname, Context mContext) {
        File dir = mContext.getFilesDir();
        File []files = dir.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                String name = f.getName();
                if (name.startsWith("lib" + libname + "bk") && name.endsWith(".so")) {
                    mContext.deleteFile(f.getName());
                }
            }
        }
    }

    /**
     * Picks the lib folder name inside the APK. Before API 21 it checks CPU_ABI and CPU_ABI2;
     * contains makes armeabi-v7a map to armeabi, and arm is tested first. From API 21 only the
     * 32-bit ABIs are checked, in order, so arm64-v8a and x86_64 are never returned there. For
     * example, [armeabi-v7a, armeabi] gives armeabi, and a device with no 32-bit ABI gives the
     * empty string.
     */
    private static String getCpuType() {
        if (Build.VERSION.SDK_INT < 21) {
            if (Build.CPU_ABI.contains(ARMEABI) || Build.CPU_ABI2.contains(ARMEABI)) {
                return ARMEABI;
            } else if (Build.CPU_ABI.equals(ARM64_V8A) || Build.CPU_ABI2.equals(ARM64_V8A)) {
                return ARM64_V8A;
            } else if (Build.CPU_ABI.equals(X86_64) || Build.CPU_ABI2.equals(X86_64)) {
                return X86_64;
            } else if (Build.CPU_ABI.equals(X86) || Build.CPU_ABI2.equals(X86)) {
                return X86;
            }
        } else {
            for (String abi : Build.SUPPORTED_32_BIT_ABIS) {
                if (Config.IS_DEBUG) {
                    Log.d(TAG, "SUPPORTED_32_BIT_ABIS:" + abi);
                }
                if (abi.contains(ARMEABI)) {
                    return ARMEABI;
                } else if (abi.equals(X86)) {
                    return X86;
                }
            }
        }
        return "";
    }

    @SuppressLint("SdCardPath")
    static String getFileSoPath(String libname, String version, Context mContext) {
        // The hard-coded path is only a fallback for when getFilesDir returns null. Otherwise the
        // result lies in the same directory that openFileOutput writes to.
        String path = "/data/data/" + mContext.getPackageName() + "/files";
        File f = mContext.getFilesDir();
        if (f != null) {
            path = f.getPath();
        }

        return path + "/lib" + libname + "bk" + version + ".so";
    }
}
