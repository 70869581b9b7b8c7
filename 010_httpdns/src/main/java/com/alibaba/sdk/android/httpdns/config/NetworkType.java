/*
 * Connection states: none, Wi-Fi, mobile, or connected with another type.
 */
package com.alibaba.sdk.android.httpdns.config;

public enum NetworkType {
    HTTPDNS_NOTCONNECT, HTTPDNS_WIFI, HTTPDNS_MOBILE,
    HTTPDNS_CONNECTNOTYPE;
}
