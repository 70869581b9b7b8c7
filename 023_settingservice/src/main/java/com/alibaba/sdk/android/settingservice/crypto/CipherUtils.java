/*
 * encrypt and decrypt are inverses that share one private cipher builder, so both derive the same
 * AES key from the text key. encrypt puts the IV it picks in front of the output, and decrypt
 * reads it back from there. Any failure turns into null rather than an exception.
 */
package com.alibaba.sdk.android.settingservice.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5) under a key made from the first 16 bytes of the SHA-256 of key; the cipher text
 * is Base64 of a random IV followed by the encrypted bytes. Errors give null.
 */
public class CipherUtils {

    public static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV per call, so encrypting the same text twice gives different output.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
            // For example, 5 bytes of text pad to one 16-byte block; with the IV that makes 32
            // bytes, or 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            byte[] iv = new byte[16];
            // Input shorter than 16 bytes makes this copy throw, which gives null.
            System.arraycopy(in, 0, iv, 0, iv.length);
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only 16 of the 32 digest bytes are used, so the key is AES-128.
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
