/*
 * Sink for debug, warning and info lines, each with tag and message.
 */
package com.alibaba.sdk.android.networkmonitor.utils;

public interface Logger {
    void logd(String tag, String msg);

    void logw(String tag, String msg);

    void logi(String tag, String msg);
}
