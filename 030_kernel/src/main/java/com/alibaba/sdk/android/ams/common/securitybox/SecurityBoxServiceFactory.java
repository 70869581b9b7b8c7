/*
 * Builds the security box on demand, each call returning a new object bound to the app context.
 * Every method reaches the security SDK through SecurityGuardManager.getInstance. Reads turn SDK
 * failures into null, while writes turn them into IllegalStateException.
 */
package com.alibaba.sdk.android.ams.common.securitybox;

import android.content.Context;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.wireless.security.open.SecurityGuardManager;

import java.nio.charset.Charset;

/** The security box over the security SDK: the app key from its static store, values in its dynamic store. */
public class SecurityBoxServiceFactory {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static SecurityBoxService getSecurityBoxService() {
        final Context context = AmsGlobalHolder.getAndroidAppContext();
        // Null when the kernel's app context holds no Android context.
        if (context == null) {
            return null;
        }
        return new SecurityBoxService() {
            @Override
            public String getAppKey() {
                try {
                    // The index comes from the "appKeyIndex" setting and is 0 by default.
                    return SecurityGuardManager.getInstance(context).getStaticDataStoreComp()
                            .getAppKeyByIndex(ConfigManager.getAppKeyIndex(), "");
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public String readKey(String key) {
                try {
                    // Values are stored as UTF-8 bytes, so writeKey and readKey round-trip a
                    // string; a missing key gives null.
                    byte[] value = SecurityGuardManager.getInstance(context).getDynamicDataStoreComp().getByteArray(key);
                    return value == null ? null : new String(value, UTF8);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void writeKey(String key, String value) {
                try {
                    // A null value also fails here, with NullPointerException, and comes back as
                    // IllegalStateException.
                    SecurityGuardManager.getInstance(context).getDynamicDataStoreComp().putByteArray(key, value.getBytes(UTF8));
                } catch (Exception e) {
                    throw new IllegalStateException("can't store " + key, e);
                }
            }

            @Override
            public void storeMpsDeviceId(String deviceId) {
                writeKey("mps_deviceId", deviceId);
            }
        };
    }
}
