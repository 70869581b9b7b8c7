package com.alibaba.sdk.android.mbase.mconfig;

import com.alibaba.sdk.android.mbase.mconfig.impl.MobileConfigManagerImpl;

/** The device's mobile config (app id, device id, the server's public key), from the file cache or the config server. */
public interface MobileConfigManager {

    MobileConfigManager MOBILE_CONFIG_MANAGER = new MobileConfigManagerImpl();

    MobileConfig loadConfig(MobileConfigType type);
}
