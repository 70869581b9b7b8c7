package com.alibaba.sdk.android;

/** The server environments. The order matters: callers index per-environment arrays by ordinal(). */
public enum Environment {
    TEST, ONLINE, PRE, SANDBOX
}
