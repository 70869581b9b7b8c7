/*
 * Mutable holder for the outcome of a login: every field is public and starts unset, so objects
 * and boxed integers are null and hasPassword is false.
 */
package com.alibaba.sdk.android.session.model;

import java.util.Map;

public class LoginResultData
{
    public String authCode;
    public Map<String, String[]> cookiesMap;
    public boolean hasPassword;
    public String mobile;
    public String mobileLocationCode;
    public Map<String, Object> otherInfo;
    public String openId;
    public Integer refreshTokenExpireTime;
    public String refreshToken;
    public Integer sessionExpireTime;
    public String taobaoNick;
    public String tempLoginToken;
    public String avatarUrl;

    public LoginResultData() {
    }
}
