package com.alibaba.sdk.android.mbase.mconfig;

/** What a config request asks for; its name is sent to the server. */
public enum MobileConfigType {
    all
}
