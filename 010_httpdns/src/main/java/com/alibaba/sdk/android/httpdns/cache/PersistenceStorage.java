/*
 * Saves one string result with its write time in a SharedPreferences file named after the current
 * process, and hands it back only while it is under two days old. setContext must be called first;
 * before that, read returns an empty string and write returns false.
 */
package com.alibaba.sdk.android.httpdns.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.httpdns.util.HttpDnsLog;

public class PersistenceStorage {

    private static class Singleton {
        static PersistenceStorage instance = new PersistenceStorage();
    }

    public static PersistenceStorage getInstance() {
        return Singleton.instance;
    }


    private Context appContext;

    private final String dnsResultKey = "result";
    private final String dnsWriteTime = "updatetime";
    public static String defaultFileName = "httpdns";

    private PersistenceStorage() {

    }

    public synchronized void setContext(Context context) {
        if (appContext == null && context != null) {
            // Runs once, as only the first non-null context is accepted. E.g. process name p gives
            // file p_httpdns, and an unmatched process gives _httpdns.
            defaultFileName = getCurrentProcessName(context) + "_" + defaultFileName;
            HttpDnsLog.Logi("httpdns", "file name : " + defaultFileName);
            appContext = context;
        }
    }

    public String read() {
        if (appContext == null)
            return "";

        SharedPreferences settings = appContext.getSharedPreferences(defaultFileName,
                0);
        long time = 0;
        //容错处理
        try {
            time = settings.getLong(dnsWriteTime, 0);
        } catch (Throwable e) {
            HttpDnsLog.Loge("httpdns", "文件内容异常. " + "Message : " + e.getMessage());
        }
        // 文件缓存有效期为两天
        if ((time + 172800000L) < System.currentTimeMillis()) {
            HttpDnsLog.Logd("httpdns", "文件缓存结果超时或不存在");
            return "";
        }
        return settings.getString(dnsResultKey, "");
    }

    @TargetApi(9)
    public boolean write(String content) {
        if (content != null && (content.length() >= 0 && appContext != null)) {
            SharedPreferences settings = appContext.getSharedPreferences(defaultFileName,
                    0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(dnsResultKey, content);
            editor.putLong(dnsWriteTime, System.currentTimeMillis());
            //异步写入
            editor.apply();
            return true;
        }
        return false;
    }

    String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            // Matches the running process by pid; no match gives an empty name.
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }


}
