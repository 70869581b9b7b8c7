/*
 * Stand-in for the sign-in back end (the login SDK and its session server), which is not rebuilt
 * here: the signed-in user is the one the settings name ("system.userId"), and its session token
 * is "<userId>.<serial>.<HMAC-SHA1 of userId.serial with the app's secret>", so that a server
 * holding the secret can check it. A refresh renews the token (next serial).
 */
package com.alibaba.sdk.android.session.impl;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;

public class CredentialManager implements SessionService, LoginService {

    public static final CredentialManager INSTANCE = new CredentialManager();

    private String userId;
    private int serial;
    private String token;

    /** The session token, or null when nobody is signed in. */
    public synchronized String getReToken() {
        String configured = AlibabaSDK.getProperty("system", "userId");
        if (configured == null || configured.length() == 0) {
            userId = null;
            token = null;
        } else if (!configured.equals(userId)) {
            userId = configured;
            token = issue();
        }
        return token;
    }

    /** Renews the session token; REFRESH_SID_EXCEPTION when nobody is signed in. */
    public synchronized ResultCode refreshSession() {
        if (getReToken() == null) {
            return ResultCode.REFRESH_SID_EXCEPTION;
        }
        serial++;
        token = issue();
        return ResultCode.SUCCESS;
    }

    private String issue() {
        String base = userId + "." + serial;
        return base + "." + AlibabaSDK.getService(SecurityGuardService.class).sign(base);
    }

    @Override
    public Result<String> getSId() {
        String sid = getReToken();
        return sid != null ? Result.result(sid)
                : Result.<String>result(ResultCode.REFRESH_SID_EXCEPTION.code, ResultCode.REFRESH_SID_EXCEPTION.message);
    }

    @Override
    public Result<String> refreshSId() {
        ResultCode code = refreshSession();
        return code.equals(ResultCode.SUCCESS) ? Result.result(token) : Result.<String>result(code.code, code.message);
    }

    @Override
    public Session getSession() {
        final String sid = getReToken();
        if (sid == null) {
            return null;
        }
        final String user = userId;
        return new Session() {
            @Override
            public String getUserId() {
                return user;
            }
        };
    }
}
