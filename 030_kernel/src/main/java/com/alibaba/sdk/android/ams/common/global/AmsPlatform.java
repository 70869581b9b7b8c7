package com.alibaba.sdk.android.ams.common.global;

/** The platform the mobile services identify themselves with to their servers (platformId). */
public enum AmsPlatform {
    ANDROID(1);

    private final int platformCode;

    AmsPlatform(int platformCode) {
        this.platformCode = platformCode;
    }

    public int getPlatformCode() {
        return platformCode;
    }
}
