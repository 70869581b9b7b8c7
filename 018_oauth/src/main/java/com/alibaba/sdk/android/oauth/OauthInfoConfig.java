package com.alibaba.sdk.android.oauth;

/** Where a social platform's authorization answer holds the open id and the access token. */
public class OauthInfoConfig {

    public final String openIdKey;
    public final String accessTokenKey;
    /** Tried when accessTokenKey is absent. */
    public final String spareAccessTokenKey;

    public OauthInfoConfig(String openIdKey, String accessTokenKey) {
        this(openIdKey, accessTokenKey, null);
    }

    public OauthInfoConfig(String openIdKey, String accessTokenKey, String spareAccessTokenKey) {
        this.openIdKey = openIdKey;
        this.accessTokenKey = accessTokenKey;
        this.spareAccessTokenKey = spareAccessTokenKey;
    }
}
