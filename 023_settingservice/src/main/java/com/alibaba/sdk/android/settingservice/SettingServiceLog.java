/*
 * Makes an ILog whose two methods forward to android.util.Log's debug and warning calls under a
 * prefixed tag.
 */
package com.alibaba.sdk.android.settingservice;

import android.util.Log;

import com.alibaba.sdk.android.logger.ILog;

/** The setting service's logs, over android.util.Log, tagged "SettingService.<name>". */
public class SettingServiceLog {

    public static ILog getLogger(final String name) {
        // Built once per logger and captured, so each log call reuses it.
        final String tag = "SettingService." + name;
        return new ILog() {
            @Override
            public void d(String msg) {
                Log.d(tag, msg);
            }

            @Override
            public void w(String msg, Throwable t) {
                Log.w(tag, msg, t);
            }
        };
    }
}
