package com.alibaba.sdk.android.tds.config;

/** The services that the kernel's TDSService distributes federation tokens for. */
public enum TDSServiceType {
    HTTPDNS_TOKEN,
    CAS_TOKEN
}
