/*
 * Reads the SDK app key from the security component's static data store and obtains session ids
 * through the session service held by MediaComponent. Both session methods treat a missing
 * service, a null result or a code other than 100 as failure, logging it and yielding null.
 * getSid2 differs from getRefreshSid2 in reading the current id rather than refreshing it, and in
 * encoding the id before returning it.
 */
package com.alibaba.sdk.android.media;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.RSAUtils;
import com.alibaba.sdk.android.media.utils.StringUtils;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.wireless.security.open.SecurityGuardManager;

/**
 * Authentication class
 *
 */
public final class Authorizer {
    /**
     * Passed to RSAUtils.encryptByPublicKey as the key in getSid2, so changing it changes every
     * encoded id that method produces.
     */
    private static final String SECRET_SID = "MIGfMA0GCSaDQUv4IKKSUBVJL0CYIFBHjHHSzRYBvNFXYLNgaazerqN6RGCNNEA2_soczD-OgBqkmPGx1dVkbbrUOoy7zbqPgWnIExf_0vACyCfJJ28ALGFL6ICTwtLrGga7tVVnDk5OV7_oRMM5LuroPEuLSeLpGw4YhdLZirLz4PK_5syVdD1e0vV_H_MPXmpkPf9DOV0fuyyYBwORLKGE";

    /**
     * Catches any Throwable, not just exceptions, so callers such as MediaService.init get null
     * instead of a crash and must cope with a null key.
     */
    static String getAppKey(Context context) {
        String appKey = null;
        try {
            appKey = SecurityGuardManager.getInstance(context).getStaticDataStoreComp()
                    .getAppKeyByIndex(ConfigManager.getAppKeyIndex(), ConfigManager.POSTFIX_OF_SECURITY_JPG);
        } catch (Throwable e) {
            Log.e(Authorizer.class.getSimpleName(), " getAppkey:" + e.toString());
            e.printStackTrace();
        }
        return appKey;
    }

    /**
     * Returns the refreshed id as plain text, never encrypted, and yields null on any failure.
     */
    public static String getRefreshSid2() {
        SessionService sessionService = MediaComponent.getSessionService();
        if (sessionService == null) {
            Log.e(Authorizer.class.getSimpleName(), "getRefreshSid()  SessionService == null");
            return null;
        }
        Result result = sessionService.refreshSId();
        if (result == null) {
            Log.e(Authorizer.class.getSimpleName(), "getRefreshSid()  result == null");
            return null;
        } else if (100 != result.code) {
            Log.e(Authorizer.class.getSimpleName(), "getRefreshSid()  result.code:" + result.code);
            return null;
        } else {
            return (String) result.data;
        }
    }

    /**
     * Returns the session id encrypted with the RSA public key and URL-safe Base64 encoded,
     * or the plain session id if encryption fails.
     */
    public static String getSid2() {
        SessionService sessionService = MediaComponent.getSessionService();
        String sid = null;
        if (sessionService == null) {
            Log.e(Authorizer.class.getSimpleName(), "getSid()  SessionService == null");
        } else {
            Result result = sessionService.getSId();
            if (result == null) {
                Log.e(Authorizer.class.getSimpleName(), "getSid()  result == null");
            } else if (100 != result.code) {
                Log.e(Authorizer.class.getSimpleName(), "getSid()  result.code:" + result.code);
            } else {
                sid = (String) result.data;
            }
        }
        // A null or blank id skips encryption and is returned unchanged.
        if (!StringUtils.isBlank(sid)) {
            try {
                sid = EncodeUtil.encodeWithURLSafeBase64(RSAUtils.encryptByPublicKey(sid.getBytes(), SECRET_SID));
            } catch (Exception e) {
                Log.e(Authorizer.class.getSimpleName(), "getSecretSid error:" + e.toString());
                e.printStackTrace();
            }
        }
        return sid;
    }
}
