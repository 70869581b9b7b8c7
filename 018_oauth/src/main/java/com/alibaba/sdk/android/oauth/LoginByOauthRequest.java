package com.alibaba.sdk.android.oauth;

/** A sign-in with a social platform's authorization: its token and open id, for the app's key there. */
public class LoginByOauthRequest {

    public final String accessToken;
    public final String openId;
    public final String appKey;
    /** The platform: 2 WeChat, 3 Sina Weibo, 4 QQ. */
    public final int type;

    public LoginByOauthRequest(String accessToken, String openId, String appKey, int type) {
        this.accessToken = accessToken;
        this.openId = openId;
        this.appKey = appKey;
        this.type = type;
    }
}
