/*
 * Resolves an item id string to a Long: digits are taken as they are, anything else is decoded
 * from URL-safe Base64 and decrypted through SecurityGuard. Signing is handed to
 * SecurityGuardService.
 */
package com.alibaba.sdk.android.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.wireless.security.open.SecurityGuardManager;

/**
 * The kernel's SecurityService. An open item id is the item id encrypted by SecurityGuard's
 * static data encryption under the key "openItemId", in URL-safe Base64.
 */
public class SecurityServiceImpl implements SecurityService {

    public static final String OPEN_ITEM_ID_KEY = "openItemId";
    private final Context context;
    private final SecurityGuardService securityGuardService;

    public SecurityServiceImpl(Context context, SecurityGuardService securityGuardService) {
        this.context = context;
        this.securityGuardService = securityGuardService;
    }

    @Override
    public Long analyzeItemId(String itemId) {
        // Null or empty input gives null without logging.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        try {
            if (TextUtils.isDigitsOnly(itemId)) {
                // Digits beyond Long's range throw NumberFormatException, which is caught below
                // and gives null.
                return Long.valueOf(itemId);
            }
            byte[] plain = SecurityGuardManager.getInstance(context).getStaticDataEncryptComp().staticBinarySafeDecryptNoB64(
                    16, OPEN_ITEM_ID_KEY, Base64.decode(itemId, Base64.URL_SAFE), ConfigManager.POSTFIX_OF_SECURITY_JPG);
            // The decrypted bytes must be a decimal number written as UTF-8 text.
            return Long.valueOf(new String(plain, "UTF-8"));
        } catch (Exception e) {
            AliSDKLogger.w("SecurityService", "not an item id: " + itemId + " (" + e + ")");
            return null;
        }
    }

    @Override
    public String signTopOld(String text) {
        // Hands the text unchanged to the SecurityGuardService given at construction.
        return securityGuardService.signTopOld(text);
    }
}
