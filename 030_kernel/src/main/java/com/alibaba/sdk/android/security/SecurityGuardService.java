package com.alibaba.sdk.android.security;

import android.content.Context;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;

import java.util.Collections;

/** The kernel's signing, done by the security guard, which holds the app's secret. */
public class SecurityGuardService {

    private final Context context;

    public SecurityGuardService(Context context) {
        this.context = context;
    }

    /** TOP's MD5 signature of text (sign_method=md5), in upper-case hex. */
    public String signTopOld(String text) {
        return sign(0, text);
    }

    /** The item id that an id given to the app stands for, as SecurityService decodes it; null if none. */
    public Long analyzeItemId(String itemId) {
        return new SecurityServiceImpl(context, this).analyzeItemId(itemId);
    }

    /** HMAC-SHA1 of text with the app's secret, in lower-case hex. */
    public String sign(String text) {
        return sign(3, text);
    }

    /** Keeps value under key in the security guard's store; false when it can't. */
    public boolean putValueInDynamicDataStore(String key, byte[] value) {
        try {
            return SecurityGuardManager.getInstance(context).getDynamicDataStoreComp().putByteArray(key, value) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The value kept under key, or null. */
    public byte[] getValueFromDynamicDataStore(String key) {
        try {
            return SecurityGuardManager.getInstance(context).getDynamicDataStoreComp().getByteArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    private String sign(int requestType, String text) {
        SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
        paramContext.requestType = requestType;
        paramContext.paramMap = Collections.singletonMap("INPUT", text);
        return SecurityGuardManager.getInstance(context).getSecureSignatureComp().signRequest(paramContext, null);
    }
}
