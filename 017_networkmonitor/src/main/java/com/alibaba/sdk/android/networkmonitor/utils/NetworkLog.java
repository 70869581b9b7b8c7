/*
 * Sends each log message to every Logger the monitor manager currently holds, prefixing the tag
 * with "EmasNetwork."; the three methods differ only in the level they call. The list is fetched
 * on every call, so loggers added later receive later messages. When the manager returns null, the
 * message is dropped.
 */
package com.alibaba.sdk.android.networkmonitor.utils;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManager;
import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManagerImpl;

import java.util.List;

public final class NetworkLog {

    public static void debug(String tag, String message) {
        // The cast requires the manager instance to be NetworkMonitorManagerImpl, or a
        // ClassCastException is thrown.
        NetworkMonitorManagerImpl nmm = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        List<Logger> loggers = nmm.getLoggers();
        if (loggers != null) {
            for (Logger l : loggers) {
                l.logd("EmasNetwork." + tag, message);
            }
        }
    }

    public static void info(String tag, String message) {
        NetworkMonitorManagerImpl nmm = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        List<Logger> loggers = nmm.getLoggers();
        if (loggers != null) {
            for (Logger l : loggers) {
                l.logi("EmasNetwork." + tag, message);
            }
        }
    }

    public static void warn(String tag, String message) {
        NetworkMonitorManagerImpl nmm = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        List<Logger> loggers = nmm.getLoggers();
        if (loggers != null) {
            for (Logger l : loggers) {
                l.logw("EmasNetwork." + tag, message);
            }
        }
    }
}
