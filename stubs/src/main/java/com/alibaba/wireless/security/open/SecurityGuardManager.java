/*
 * Stand-in for the vendor security SDK (SecurityGuard). The real one keeps the app's key and
 * secret in a security image; this one reads them from the app's settings asset
 * (alibabasdk.properties: appKey, appSecret, securityKey) and does the work for real: HMAC-SHA1
 * or TOP's MD5 signing with the secret, AES encryption with a key derived from securityKey and the
 * caller's key; values stored at run time are kept in the app's private preferences.
 */
package com.alibaba.wireless.security.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.initialize.IInitializeComponent;
import com.alibaba.wireless.security.open.securesignature.ISecureSignatureComponent;
import com.alibaba.wireless.security.open.staticdataencrypt.IStaticDataEncryptComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {

    private static SecurityGuardManager instance;
    private final Properties settings = new Properties();
    private Context context;

    private SecurityGuardManager(Context context) {
        try {
            InputStream in = context.getAssets().open("alibabasdk.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("no security data", e);
        }
    }

    public static synchronized SecurityGuardManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SecurityGuardManager(ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext());
        }
        instance.context = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        return instance;
    }

    public static IInitializeComponent getInitializer() {
        return new IInitializeComponent() {
            @Override
            public int initialize(Context ctx) throws SecException {
                getInstance(ctx);
                return 0;
            }
        };
    }

    private String setting(String name) throws SecException {
        String value = settings.getProperty(name);
        if (value == null) {
            throw new SecException("no " + name + " in the security data", 1201);
        }
        return value.trim();
    }

    /** HMAC-SHA1 of text with key, in lower-case hex. */
    public static String hmacSha1(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** TOP's md5 signature: MD5 of secret + text + secret, in upper-case hex. */
    public static String topMd5(String secret, String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((secret + text + secret).getBytes("UTF-8"))) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** AES with a key from SHA-256 of secret and key; the same on both ends. */
    public static byte[] aes(int mode, String secret, String key, byte[] input) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret + "/" + key).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher.doFinal(input);
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return new ISecureSignatureComponent() {
            @Override
            public String signRequest(SecurityGuardParamContext paramContext, String authCode) {
                if (paramContext == null || paramContext.paramMap == null || paramContext.paramMap.get("INPUT") == null) {
                    throw new IllegalArgumentException("no INPUT to sign");
                }
                try {
                    if (paramContext.requestType == 0) {
                        return topMd5(setting("appSecret"), paramContext.paramMap.get("INPUT"));
                    }
                    return hmacSha1(setting("appSecret"), paramContext.paramMap.get("INPUT"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return new IStaticDataEncryptComponent() {
            @Override
            public byte[] staticBinarySafeEncryptNoB64(int mode, String key, byte[] input, String authCode) throws SecException {
                // The mode argument and authCode are ignored: every call does AES-128 in ECB mode
                // with a key derived from securityKey and key, while the real component uses mode
                // to pick the algorithm.
                return crypt(Cipher.ENCRYPT_MODE, key, input);
            }

            @Override
            public byte[] staticBinarySafeDecryptNoB64(int mode, String key, byte[] input, String authCode) throws SecException {
                return crypt(Cipher.DECRYPT_MODE, key, input);
            }
        };
    }

    private byte[] crypt(int mode, String key, byte[] input) throws SecException {
        try {
            return aes(mode, setting("securityKey"), key == null ? "" : key, input);
        } catch (SecException e) {
            throw e;
        } catch (Exception e) {
            throw new SecException(e.toString(), 301);
        }
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return new IStaticDataStoreComponent() {
            @Override
            public String getAppKeyByIndex(int index, String authCode) throws SecException {
                return index == 0 ? setting("appKey") : setting("appKey." + index);
            }
        };
    }

    public IDynamicDataStoreComponent getDynamicDataStoreComp() {
        final SharedPreferences store = context.getSharedPreferences("SecurityGuard.dynamic", Context.MODE_PRIVATE);
        return new IDynamicDataStoreComponent() {
            @Override
            public int putByteArray(String key, byte[] value) {
                store.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
                return 1;
            }

            @Override
            public byte[] getByteArray(String key) {
                String value = store.getString(key, null);
                return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
            }
        };
    }
}
