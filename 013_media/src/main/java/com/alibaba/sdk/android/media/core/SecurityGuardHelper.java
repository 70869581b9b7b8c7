/*
 * Thin wrappers over the security SDK. One reads the app key stored at index 0 of its static data
 * store; the other asks its signature component for an HMAC-SHA1 signature of a string under a
 * given app key.
 */
package com.alibaba.sdk.android.media.core;

import android.content.Context;

import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.alibaba.wireless.security.open.securesignature.ISecureSignatureComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;

import java.util.HashMap;

/**
 * 和安全SDK(SecurityGuard)交互的帮助类
 */
final class SecurityGuardHelper {
    /**
     * 获取AppKey
     */
    static String getAppkey(Context context) throws SecException {
        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(context);
        String appKey = null;
        // A missing manager or store component yields null, which InitMediaTask treats like a
        // blank key.
        if (sgMgr != null) {
            IStaticDataStoreComponent sdsComp = sgMgr.getStaticDataStoreComp();
            if (sdsComp != null) {
                appKey = sdsComp.getAppKeyByIndex(0, "");
            }
        }
        return appKey;
    }

    /**
     * HMAC_SHA1签名
     */
    static String signBaseHMAC_SHA1(String content, String appKey, Context context) {
        // Every failure, including an exception from the SDK, is logged and turned into a null
        // return, so callers get null rather than an exception.
        try {
            SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(context);
            ISecureSignatureComponent signComp = sgMgr.getSecureSignatureComp();
            if (signComp == null) {
                return null;
            }

            HashMap<String, String> paramMap = new HashMap<String, String>();
            // The content to sign goes under the INPUT key of the parameter map.
            paramMap.put("INPUT", content);

            SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
            paramContext.appKey = appKey;
            paramContext.paramMap = paramMap;
            paramContext.requestType = 3; // 3: KEY_HMACSHA1

            return signComp.signRequest(paramContext, null);
        } catch (Throwable t) {
            MediaLog.printStack(t);
        }
        return null;
    }
}
