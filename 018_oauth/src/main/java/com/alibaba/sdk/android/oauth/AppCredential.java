package com.alibaba.sdk.android.oauth;

/** The app's key and secret on a social platform. */
public class AppCredential {

    public String appKey;
    public String appSecret;
}
