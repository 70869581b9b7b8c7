/*
 * Supplies the credentials the media code needs. getAppKey reads an app key from the security
 * guard's static data store, while getRefreshSid and getSid fetch a session id from the
 * SessionService held by MediaComponent. Every method logs and returns null instead of throwing
 * when a step fails, so callers must handle null. getSid also encrypts the id with an embedded RSA
 * public key and encodes the result as URL-safe Base64, falling back to the plain id if encryption
 * throws.
 */
package com.alibaba.sdk.android.media;

import android.content.Context;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.RSAUtils;
import com.alibaba.sdk.android.media.utils.StringUtils;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.wireless.security.open.SecurityGuardManager;

/**
 * Description: 签名授权类<br>
 */
public final class Authorizer {

    /**
     * 获取对应的appkey
     *
     * @param content
     * @return
     */
    static String getAppKey(Context content) {

        // Any Throwable, including a missing security component, is caught, so the result is null
        // rather than a crash.
        try {

            SecurityGuardManager mgr = SecurityGuardManager
                    .getInstance(content);
            String appkey = mgr.getStaticDataStoreComp().getAppKeyByIndex(ConfigManager.getAppKeyIndex(),
                    ConfigManager.POSTFIX_OF_SECURITY_JPG);
            return appkey;
        } catch (Throwable t) {
            MediaLog.e("Authorizer", "getAppkey:" + t.toString());
            MediaLog.printStack(t);

        }
        return null;

    }

    /**
     * 刷新sid
     * 
     * @return
     */
    public static String getRefreshSid() {
        String ret = null;
        // The service stays null until MediaComponent.start has run with a non-null AppContext.
        SessionService service = MediaComponent.getSessionService();
        if (service == null) {
            MediaLog.e("Authorizer", "getRefreshSid()  SessionService == null");
            return ret;
        }

        Result<String> result = service.refreshSId();
        if (result == null) {
            MediaLog.e("Authorizer", "getRefreshSid()  result == null");
            return ret;
        }

        // Only code 100 counts as success; any other code leaves ret null.
        if (100 == result.code) {
            ret = result.data;
        } else {
            MediaLog.e("Authorizer", "getRefreshSid()  result.code:" + result.code);
        }

        return ret;
    }

    /**
     * 用公钥对SID加密，加密失败时返回原始SID
     * 
     * @return
     */
    public static String getSid() {
        String ret = null;
        SessionService service = MediaComponent.getSessionService();
        if (service == null) {
            MediaLog.e("Authorizer", "getSid()  SessionService == null");
            return ret;
        }

        Result<String> result = service.getSId();
        if (result == null) {
            MediaLog.e("Authorizer", "getSid()  result == null");
            return ret;
        }

        if (100 == result.code) {
            ret = result.data;
        } else {
            MediaLog.e("Authorizer", "getSid()  result.code:" + result.code);
        }

        // A blank or null id skips encryption and is returned unchanged.
        if (!StringUtils.isBlank(ret)) {
            try {
                // getBytes uses the platform default charset; if encryption or encoding fails, ret
                // still holds the unencrypted id.
                byte[] encrypted = RSAUtils.encryptByPublicKey(ret.getBytes(),
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCDgGMAKORqfhvismU6ZTXMKDR7_klhiM-FaRtllNOl4yUtiisKCzn9dgcPuRdOAyj_6fNCgYkQW34YBVOQ5CAAinKxPpx4kIXtSd1CD7_gUHJ6CoitEXgUCuXnRd6SjyCNdcMa3BT_0xtNbQ4k7hR_Q_XEEvdvIn6UML3qoqySBwIDAQAB");
                ret = EncodeUtil.encodeWithURLSafeBase64(encrypted);
            } catch (Exception e) {
                MediaLog.e("Authorizer", "getSecretSid error:" + e.toString());
                e.printStackTrace();
            }
        }

        return ret;
    }

}
