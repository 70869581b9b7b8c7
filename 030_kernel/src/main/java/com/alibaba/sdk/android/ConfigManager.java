package com.alibaba.sdk.android;

/** Kernel-wide constants. */
public class ConfigManager {

    public static boolean DEBUG = false;

    /** Suffix of the security image that holds the app's signing secret. */
    public static final String POSTFIX_OF_SECURITY_JPG = "";

    public static final String HSF_SERVICE_VERSION = "1.0.0";

    /** Index of the app key in the security image; the settings may give another. */
    public static int getAppKeyIndex() {
        String index = AlibabaSDK.getGlobalProperty("appKeyIndex");
        return index == null ? 0 : Integer.parseInt(index.trim());
    }
}
