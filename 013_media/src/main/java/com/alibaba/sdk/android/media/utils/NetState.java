package com.alibaba.sdk.android.media.utils;

/**
 * The network the device is on, as NetConnection reads it; getFormat is its name in the
 * User-Agent.
 */
public enum NetState {
    NET_NO("none"), NET_WIFI("wifi"), NET_2G("2g"), NET_3G("3g"), NET_4G("4g");

    private final String format;

    NetState(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
