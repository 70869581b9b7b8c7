package com.alibaba.sdk.android.tds;

/** A federation (STS) token: the app id it is for, a temporary key pair and its security token. */
public class FederationToken {

    private final String appId;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public FederationToken(String appId, String accessKeyId, String accessKeySecret, String securityToken) {
        this.appId = appId;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
