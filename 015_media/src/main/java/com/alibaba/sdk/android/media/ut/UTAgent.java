/*
 * Static statistics entry point: init prepares the shared tracker holder and the session-id
 * generator, the setters store the user nick, media app key and log flag in static fields, and
 * report turns a UTData into a custom hit sent through the holder's tracker. Failures in init and
 * report are caught and only logged when enableLog is set.
 */
package com.alibaba.sdk.android.media.ut;

import android.content.Context;
import android.util.Log;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

/**
 * 功能：对工程提供的统计接口
 */

public class UTAgent {
    /**
     * Package-visible so UTTrackerHolder can check it before writing its own log lines.
     */
    static boolean enableLog = false;

    static String userNick;
    static String mediaAppKey;

    /**
     * 初始化统计组件
     */
    public static void init(Context context) {
        // Catching Throwable rather than Exception also absorbs Errors thrown by the statistics
        // library, so init never passes a failure on to its caller.
        try {
            UTTrackerHolder.init(context);
            UTSessionIdGenerator.initialize(context);
            return;
        } catch (Throwable e) {
            if (enableLog) {
                Log.i("UTAgent", "UTAgent initial exception." + e.toString());
            }
            return;
        }
    }


    public static void setMediaAppkey(String mediaAppKey) {
        UTAgent.mediaAppKey = mediaAppKey;
    }

    /**
     * 设置目前的用户Nick
     */
    public static void setUserNick(String userNick) {
        UTAgent.userNick = userNick;
    }

    /**
     * 获取目前sessionID的值
     */
    public static String sessionID() {
        return UTSessionIdGenerator.generateSessionId();
    }

    /**
     * 获取sessionID对应的HTTP header key
     *
     * @return sessionID对应的HTTP header key
     */
    public static String sessionHeader() {
        return "X-Media-Session-Id";
    }

    /**
     * 设置是否打开日志(默认关闭)
     *
     * @param enable true 打开 false 关闭
     */
    public static void setEnableLog(boolean enable) {
        enableLog = enable;
        // Only enabling reaches UTAnalytics; passing false clears the local flag but does not turn
        // UT debug off.
        if (enable) {
            UTAnalytics.getInstance().turnOnDebug();
        }
    }

    /**
     * 上报一条统计数据
     */
    public static void report(UTData utData) {
        try {
            // If init has not run, the holder is null, and the resulting NullPointerException on
            // holder.tracker is caught by the inner Exception handler.
            UTTrackerHolder holder = UTTrackerHolder.getInstance();
            try {
                UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(utData.getLable());
                builder.setProperties(utData.getProperties());
                holder.tracker.send(builder.build());
            } catch (Exception e) {
                if (enableLog) {
                    Log.e("UTDataReport", "UT data report failed." + e.toString());
                }
            }
        } catch (Throwable e) {
            if (enableLog) {
                Log.i("UTAgent", "UTAgent report exception." + e.toString());
            }
        }
    }

}
