package com.alibaba.sdk.android.ams.common.securitybox;

/** The app's key and the values the mobile services keep safe on the device. */
public interface SecurityBoxService {

    String getAppKey();

    String readKey(String key);

    void writeKey(String key, String value);

    void storeMpsDeviceId(String deviceId);
}
