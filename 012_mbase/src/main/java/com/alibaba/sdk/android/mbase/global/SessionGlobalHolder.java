/*
 * Chooses the session-id endpoint for the environment reported by AmsGlobalHolder, so the sid
 * request follows the SDK's environment setting.
 */
package com.alibaba.sdk.android.mbase.global;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;

public class SessionGlobalHolder {

    public static String getSidFetchUrl() {
        switch (AmsGlobalHolder.getEnvironment()) {
            case ONLINE:
                return "http://manager.channel.aliyun.com/sid.html?dpa=1";
            case TEST:
                return "http://10.101.108.10/sid.html?dpa=1";
            case PRE:
                return "http://manager.pre.channel.aliyun.com/sid.html?dpa=1";
            // Any other environment value fails fast instead of returning no URL.
            default:
                throw new IllegalStateException("Env " + AmsGlobalHolder.getEnvironment() + " is illegal!");
        }
    }
}
