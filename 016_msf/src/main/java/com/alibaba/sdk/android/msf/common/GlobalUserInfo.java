/*
 * Holds device and app details in static fields that init fills in order: the phone number, IMEI,
 * IMSI, app version, the external storage root with an "msf" directory created under it, and the
 * Wi-Fi MAC address. The MAC comes from WifiManager, falling back to scanning busybox ifconfig
 * output for the HWaddr line. getImsi and getImei repeat their lookup when the stored value is
 * null and fall back to the MAC. getCurrentApplication reads the process Application through
 * reflection; createFile, createDir and hasSdcard stand alone.
 */
package com.alibaba.sdk.android.msf.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class GlobalUserInfo {
    /**
     * 存储卡的路径
     */
    private static String sdDir = null;

    /**
     * Starts as "" and becomes null only when the telephony lookup returns null or setImsi(null)
     * is called; getImsi checks for that null.
     */
    public static String imsi = "";

    public static String imei = "";

    public static String mobile = "";

    private static String mac = "";

    private static String vesionname;

    private static Integer versionCode;

    private static final String ttid = "YOUR_TTID";

    public static final String msfUrl = "https://msf.example/download";
    // 初始化完成标识
    private static boolean init = false;
    /**
     * init sets this to the storage root, then File.separator, then "msf"; it is null before init.
     */
    public static String tempDir = null;
    private static Application sCurrentApplication;

    /**
     * The finally block marks init done even when a step throws, so a failed pass is not repeated
     * and the steps after the failure are skipped. Exceptions are logged, not rethrown, and
     * tempDir depends on getSdDir running first.
     */
    public static void init(Context context) {
        try {
            if (init == true) return;
            initMobile(context);
            initImei(context);
            initImsi(context);
            initVesion(context);
            sdDir = getSdDir();
            tempDir = sdDir + File.separator + "msf";
            createDir(tempDir);
            mac = getMAC(context);
            Log.i("GlobalUserInfo", "sdDir:"+sdDir+" vesionname:"+vesionname+" versionCode:"+versionCode);
        } catch (Throwable e) {
            Log.e("", "", e);
        } finally {
            init = true;
        }
    }

    /**
     * Caches the result; when reflection yields null, the lookup runs again on the next call.
     */
    public static Application getCurrentApplication() {
        if (sCurrentApplication == null)
            sCurrentApplication = getSystemApp();
        return sCurrentApplication;
    }

    /**
     * Invokes the static ActivityThread.currentActivityThread() and reads the private
     * mInitialApplication field, which needs setAccessible; any reflection failure gives null.
     */
    private static Application getSystemApp() {
        try {
            Class activityThread = Class.forName("android.app.ActivityThread");
            final Method m_currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
            final Field f_mInitialApplication = activityThread.getDeclaredField("mInitialApplication");
            f_mInitialApplication.setAccessible(true);

            final Object current = m_currentActivityThread.invoke(null);
            final Object app = f_mInitialApplication.get(current);
            return (Application) app;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the WifiManager address when it is non-null. On null or an exception it tries the
     * ifconfig parser, whose exceptions are logged and leave the result null.
     */
    private static String getMAC(Context context) {
        String mac = null;
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        }
        if (mac == null) {
            try {
                mac = getMacAddress();
            } catch (Exception e) {
                Log.w("GlobalUserInfo", "", e);
            }
        }
        return mac;
    }

    /**
     * 获取手机号码
     */
    private static void initMobile(Context context) {
        // Trims the number and keeps only its last 11 characters, so a 14-character value made of
        // a 3-character prefix and 11 digits keeps the 11 digits. A null number becomes "", and an
        // exception leaves the earlier value.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            mobile = tm.getLine1Number();
            if (mobile != null) {
                mobile = mobile.trim();
                if (mobile.length() > 11) {
                    mobile = mobile.substring(mobile.length() - 11);
                }
            } else {
                mobile = "";
            }
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        }
    }

    /**
     * 取imei
     */
    private static void initImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A null return is stored as null. An exception keeps the earlier value, which is ""
            // on the first run.
            imei = tm.getDeviceId();
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        }
    }

    /**
     * 获取imsi
     */
    private static void initImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        }
    }

    /**
     * 取版本信息
     */
    private static void initVesion(Context context) {
        // When the package lookup fails, both version fields keep their earlier values, null
        // before the first success.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            vesionname = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        }
    }

    // ======get方法======================================
    public static String getSdDir() {
        // Resolved once and cached, so later calls do not query Environment again.
        if (null == sdDir) {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdDir;
    }

    /**
     * 创建文件
     *
     * @param destFileName 文件路径
     */
    public static boolean createFile(String destFileName) {
        // Returns true only when a new file was created. Missing parent directories are made
        // first. An existing path, a path ending in the separator, a parent that cannot be made,
        // or a failed or throwing createNewFile all return false, with the reason printed to
        // stdout.
        File file = new File(destFileName);
        if (file.exists()) {
            System.out.println("创建单个文件" + destFileName + "失败，目标文件已存在！");
            return false;
        }
        if (destFileName.endsWith(File.separator)) {
            System.out.println("创建单个文件" + destFileName + "失败，目标文件不能为目录！");
            return false;
        }
        // 判断目标文件所在的目录是否存在
        if (!file.getParentFile().exists()) {
            // 如果目标文件所在的目录不存在，则创建父目录
            System.out.println("目标文件所在目录不存在，准备创建它！");
            if (!file.getParentFile().mkdirs()) {
                System.out.println("创建目标文件所在目录失败！");
                return false;
            }
        }
        // 创建目标文件
        try {
            if (file.createNewFile()) {
                System.out.println("创建单个文件" + destFileName + "成功！");
                return true;
            } else {
                System.out.println("创建单个文件" + destFileName + "失败！");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("创建单个文件" + destFileName + "失败！" + e.getMessage());
            return false;
        }
    }

    /**
     * 创建目录
     *
     * @param destDirName 目标目录路径
     */
    public static boolean createDir(String destDirName) {
        // Returns false when the path already exists, so a false from init does not mean the
        // directory is missing. It returns true only when mkdirs created it, along with any
        // missing parents.
        File dir = new File(destDirName);
        if (dir.exists()) {
            System.out.println("创建目录" + destDirName + "失败，目标目录已经存在");
            return false;
        }
        if (!destDirName.endsWith(File.separator)) {
            destDirName = destDirName + File.separator;
        }
        // 创建单个目录
        if (dir.mkdirs()) {
            System.out.println("创建目录" + destDirName + "成功！");
            return true;
        } else {
            System.out.println("创建目录" + destDirName + "失败！");
            return false;
        }
    }

    /**
     * 判断SD卡是否可用。
     *
     * @return true:SDcard可用；false:SDcard不可用；
     */
    public static boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts, so read-only or absent storage gives false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // 有存储的SDCard
            return true;
        } else {
            return false;
        }
    }

    /*
     * Android 取IMSI
     */
    public static String getImsi(Context context) {
        // Only a null imsi triggers a fresh lookup; the default "" is returned as is. If the
        // lookup still gives null, the MAC is returned instead.
        if (imsi == null)
            initImsi(context);
        if (imsi == null) {
            return mac;
        } else {
            return imsi;
        }
    }

    public static void setImsi(String imsi) {
        GlobalUserInfo.imsi = imsi;
    }

    /**
     * Same rule as getImsi: look up again on null, then fall back to the MAC.
     */
    public static String getImei(Context context) {
        if (imei == null)
            initImei(context);
        if (imei == null) {
            return mac;
        } else {
            return imei;
        }
    }

    public static void setImei(String imei) {
        GlobalUserInfo.imei = imei;
    }

    public static String getMobile() {
        return mobile;
    }

    public static void setMobile(String mobile) {
        GlobalUserInfo.mobile = mobile;
    }

    public static String getVesionname() {
        return vesionname;
    }

    public static void setVesionname(String vesionname) {
        GlobalUserInfo.vesionname = vesionname;
    }

    public static Integer getVersionCode() {
        return versionCode;
    }

    public static void setVersionCode(Integer versionCode) {
        GlobalUserInfo.versionCode = versionCode;
    }

    public static String getTtid() {
        return ttid;
    }


    /**
     * Takes the first ifconfig line that contains "HWaddr" and keeps the text after that word,
     * minus the line's last character. It then removes spaces and joins the colon-separated parts,
     * so "... HWaddr AA:BB:CC:DD:EE:FF " gives "AABBCCDDEEFF". An empty result is returned
     * unchanged.
     */
    private static String getMacAddress() {
        String result = "";
        String Mac = "";
        result = callCmd("busybox ifconfig", "HWaddr");

        // 如果返回的result == null，则说明网络不可取
        if (result == null) {
            return "网络出错，请检查网络";
        }
        // 对该行数据进行解析
        // 例如：eth0 Link encap:Ethernet HWaddr 00:00:00:00:00:00
        if (result.length() > 0 && result.contains("HWaddr") == true) {
            Mac = result.substring(result.indexOf("HWaddr") + 6, result.length() - 1);

            Log.i("test", "Mac:" + Mac + " Mac.length: " + Mac.length());

            if (Mac.length() > 1) {
                Mac = Mac.replaceAll(" ", "");
                result = "";
                String[] tmp = Mac.split(":");
                for (int i = 0; i < tmp.length; ++i) {
                    result += tmp[i];
                }
            }
            Log.i("test", result + " result.length: " + result.length());
        }
        return result;
    }

    /**
     * Reads the command's output line by line, logging each line, and stops at the first line
     * containing filter. It returns that line, null when the output ends without a match, or ""
     * when starting or reading the process throws.
     */
    private static String callCmd(String cmd, String filter) {
        String result = "";
        String line = "";
        InputStreamReader is = null;
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(is);
            while ((line = br.readLine()) != null && line.contains(filter) == false) {
                Log.i("test", "line: " + line);
            }

            result = line;
            Log.i("GlobalUserInfo", "result: " + result);
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
