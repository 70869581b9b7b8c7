package com.alibaba.sdk.android.mbase.msid.rsa;

import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SID exchange's encryption: a fresh AES seed key, sent encrypted with the server's RSA public
 * key (RSA/ECB/PKCS1Padding); the payloads both ways are AES/ECB/PKCS5Padding with that seed.
 */
public class RsaHelper {

    private static volatile byte[] seedKey;

    public static synchronized byte[] genSeedKeyStoreAndReturnEncrypted(PublicKey publicKey) throws Exception {
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(seed);
        seedKey = seed;
        return encrypted;
    }

    public static byte[] encryptPayload(byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decryptPayload(byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] aes(int mode, byte[] data) throws Exception {
        if (seedKey == null) {
            throw new IllegalStateException("no seed key");
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(seedKey, "AES"));
        return cipher.doFinal(data);
    }
}
