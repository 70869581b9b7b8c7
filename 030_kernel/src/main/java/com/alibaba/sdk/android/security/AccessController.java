package com.alibaba.sdk.android.security;

/** The SDK's access configuration: values the settings give under their full key. */
public interface AccessController {

    String getConfigProperty(String key);
}
