/*
 * Callbacks for the app moving to foreground or background, with timestamp.
 */
package com.alibaba.sdk.android.networkmonitor.utils;

public interface ForegroundListener {
    void onForeground(long timestamp);

    void onBackground(long timestamp);
}
