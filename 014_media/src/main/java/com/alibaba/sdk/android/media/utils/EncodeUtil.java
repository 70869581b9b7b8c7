/*
 * Provides hashing, signing and encoding helpers: MD5 and HMAC-SHA1 rendered as lowercase hex,
 * Android URL-safe Base64, URL encoding, and upload-token parsing. The token parsers drop an
 * optional Config.UPLOAD_AK_TOP prefix, Base64-decode the rest and split it on ':' to read the app
 * key or a JSON policy's namespace.
 */
package com.alibaba.sdk.android.media.utils;

import android.util.Base64;

import com.alibaba.sdk.android.media.Config;
import com.alibaba.sdk.android.media.upload.TokenGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncodeUtil {
    /**
     * Each thread keeps its own MD5 digest because a MessageDigest holds running state and must
     * not be shared between threads. Every user must leave it reset.
     */
    private static ThreadLocal<MessageDigest> TL_DIGEST = new ThreadLocal<MessageDigest>();
    private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 对文件做 MD5
     *
     * @param file
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String encodeWithMD5(File file) throws IOException,
            NoSuchAlgorithmException {
        // The file is read in 2048-byte chunks, so large files are hashed without loading them
        // whole.
        return encodeWithMD5(file, 2048);
    }

    public static String encodeWithMD5(String s) throws NoSuchAlgorithmException {
        return encodeWithMD5(s.getBytes());
    }

    private static String encodeWithMD5(File file, int bufferSize)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md = getDigest();

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte buffer[] = new byte[bufferSize];
            int l = 0;
            while ((l = in.read(buffer)) != -1)
                md.update(buffer, 0, l);
            return bufferToHex(md.digest());
        } finally {
            // Resetting in finally clears the thread's shared digest even when reading throws, so
            // the next hash on this thread starts clean.
            md.reset();
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

    private static String encodeWithMD5(byte[] bytes) throws NoSuchAlgorithmException {
        getDigest().update(bytes);
        // digest() both finishes the hash and resets the digest, so the thread-local instance is
        // ready for the next call.
        return bufferToHex(getDigest().digest());
    }

    private static MessageDigest getDigest() throws NoSuchAlgorithmException {
        MessageDigest digest = TL_DIGEST.get();
        if (digest == null) {
            digest = MessageDigest.getInstance("MD5");
            TL_DIGEST.set(digest);
        }
        return digest;
    }

    private static String bufferToHex(byte buffer[]) {
        return bufferToHex(buffer, 0, buffer.length);
    }

    private static String bufferToHex(byte buffer[], int offset, int length) {
        // Each byte gives two hex characters, so a 16-byte MD5 becomes 32 characters and a 20-byte
        // HMAC-SHA1 becomes 40.
        StringBuffer sb = new StringBuffer(2 * length);
        int end = offset + length;
        for (int idx = offset; idx < end; idx++) {
            appendHexPair(buffer[idx], sb);
        }
        return sb.toString();
    }

    private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
        // For example, byte 0xAB (-85) gives (bt & 240) >> 4 = 10, which is 'a', and bt & 15 = 11,
        // which is 'b'. Masking first discards the sign bits added by widening to int.
        stringbuffer.append(hexDigits[(bt & 240) >> 4]);
        stringbuffer.append(hexDigits[bt & 15]);
    }

    /**
     * SHA1
     */
    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * 对字符串做 签名
     *
     * @param content
     * @param secretKey
     */
    public static String encodeWithHmacSha1(String content, String secretKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Null content or key is rejected with a NullPointerException before any signing. Both
        // strings are turned into default-charset bytes.
        if (content == null || secretKey == null)
            throw new NullPointerException();
        return encodeWithHmacSha1(content.getBytes(), secretKey.getBytes());
    }

    private static String encodeWithHmacSha1(byte[] content, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (content == null || key == null)
            throw new NullPointerException();
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1);
        Mac mac = javax.crypto.Mac.getInstance(HMAC_SHA1);
        mac.init(signingKey);
        byte[] signature = mac.doFinal(content);
        return bufferToHex(signature);
    }

    public static String encodeBase64(String source) {
        byte[] data = source.getBytes();
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on one
        // line. Unlike the helpers below, this keeps the trailing '=' padding.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * 对字符串编码
     *
     * @param data
     * @return
     */
    public static String encodeWithURLSafeBase64(String data) {
        return encodeWithURLSafeBase64(data.getBytes());
    }

    /**
     * 对字节流进行编码
     *
     * @param data
     * @return
     */
    public static String encodeWithURLSafeBase64(byte[] data) {
        // NO_PADDING drops the trailing '=', so a 2-byte input encodes to 3 characters instead of
        // 4.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    // 纯粹的反 encode64
    public static byte[] decodeWithURLSafeBase64(String data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * URL Encode
     *
     * @param url
     * @return
     */
    public static String encodeURL(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MediaLog.printStack(e);
        }
        return url;
    }


    /**
     * 根据 token，计算appKey
     *
     * @param tokenGenerator
     * @return
     */
    public static String getAppKey(TokenGenerator tokenGenerator) {
        if (tokenGenerator == null)
            return null;

        // The generator is asked for a token with a null argument. A null generator or a null
        // token gives a null key.
        String uploadToken = tokenGenerator.generateToken(null);
        if (uploadToken == null)
            return null;

        return getAppKey(uploadToken);
    }

    /**
     * 获取 uploadToken 中的 appKey
     *
     * @param uploadToken
     * @return
     */
    public static String getAppKey(String uploadToken) {

        String token = uploadToken, key = null;
        try {
            // Everything up to and including the first Config.UPLOAD_AK_TOP is dropped; without
            // that prefix, the whole token is decoded.
            int index = token.indexOf(Config.UPLOAD_AK_TOP);
            if (index >= 0) {
                token = token.substring(index + Config.UPLOAD_AK_TOP.length());
            }
            byte[] decodeBase64 = decodeWithURLSafeBase64(token.trim());
            String astring = new String(decodeBase64);
            // The app key is the decoded text before the first ':'. With no ':', or on any
            // decoding error, the result is null.
            index = astring.indexOf(':');
            if (index >= 0) {
                key = astring.substring(0, index);
            }
        } catch (Exception e) {
            MediaLog.printStack(e);
        }
        return key;
    }

    /**
     * 获取 uploadToken 中的 namespace
     *
     * @param uploadToken
     * @return
     */
    public static String getNamespace(String uploadToken) {
        String token = uploadToken, namespace = null;
        try {
            int index = token.indexOf(Config.UPLOAD_AK_TOP);
            if (index >= 0) {
                token = token.substring(index + Config.UPLOAD_AK_TOP.length());
            }
            byte[] decodeBase64 = decodeWithURLSafeBase64(token.trim());
            String astring = new String(decodeBase64);
            int spacer1 = astring.indexOf(':');
            int spacer2 = astring.lastIndexOf(':');
            // The policy is the segment between the first and last ':', so it needs two colons
            // with text before the first; for "k:P:s" the policy is P.
            if (spacer1 > 0 && spacer2 > spacer1) {
                String policyStr = astring.substring(spacer1 + 1, spacer2);
                // The policy is Base64-decoded again and parsed as JSON. A missing namespace field
                // gives an empty string from optString, while bad JSON or Base64 leaves null.
                String policy = new String(decodeWithURLSafeBase64(policyStr));
                JSONObject policyObject = new JSONObject(policy);
                namespace = policyObject.optString("namespace");
            }
        } catch (Exception e) {
            MediaLog.printStack(e);
        }
        return namespace;
    }
}
