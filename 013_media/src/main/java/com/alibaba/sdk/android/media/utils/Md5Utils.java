/*
 * Computes MD5 digests of files, byte arrays and UTF-8 strings and renders them as lowercase hex
 * text. Each thread lazily gets its own MessageDigest from a ThreadLocal, and every hashing method
 * resets it before use, so threads never share digest state. A file is streamed through a
 * fixed-size buffer; a string is encoded as UTF-8 and handed to the byte-array method;
 * checkPassword hashes a plain value and compares it with a stored hex digest. Failures print a
 * stack trace and yield null rather than throwing.
 */
package com.alibaba.sdk.android.media.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    /**
     * Default read buffer for file hashing: 1024 * 50 = 51200 bytes.
     */
    private static int BYTE_CACHE_SIZE = 1024 * 50;
    /**
     * MessageDigest is stateful, so each thread keeps its own instance instead of sharing one.
     */
    private static ThreadLocal<MessageDigest> TL_DIGEST = new ThreadLocal<MessageDigest>();

    /**
     * Creates the digest on a thread's first call; later calls on that thread return the same
     * instance.
     */
    private static MessageDigest getDigest () throws NoSuchAlgorithmException {
        MessageDigest messageDigest = TL_DIGEST.get();
        if (messageDigest == null){
            messageDigest = MessageDigest.getInstance("MD5");
            TL_DIGEST.set(messageDigest);
        }
        return messageDigest;
    }

    public static String getMD5(File file) {
        return getMD5(file, BYTE_CACHE_SIZE);
    }


    public static String getMD5(File file, int cache) {
        FileInputStream in = null;
        try {
            final MessageDigest messageDigest = getDigest();
            // Discards any partial input left by an earlier call on this thread that failed
            // mid-update.
            messageDigest.reset();
            in = new FileInputStream(file);
            byte[] cacheData = new byte[cache];
            int len;
            // read may fill less than the buffer, so only the first len bytes are fed to the
            // digest.
            while ((len = in.read(cacheData)) != -1) {
                messageDigest.update(cacheData, 0, len);
            }
            return bufferToHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * 得到Md5
     */
    public static String getMD5String(byte[] data) {
        try {
            // All three getDigest calls return the same per-thread instance, so reset, update and
            // digest act on one object.
            getDigest().reset();
            getDigest().update(data);
            return Md5Utils.bufferToHex(getDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static String getMD5String(String data) throws NoSuchAlgorithmException {
        try {
            return getMD5String(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return  null;
        }
    }

    /**
     * 判断Md5
     */
    public static boolean checkPassword(String pwdStr, String md5PwdStr) throws NoSuchAlgorithmException {
        String s = Md5Utils.getMD5String(pwdStr);
        // A null stored digest never matches.
        if (md5PwdStr == null) {
            return false;
        }
        // The computed hex is lowercase, so a stored digest written in uppercase does not match.
        return MessageDigest.isEqual(StringUtils.utf8Bytes(s), StringUtils.utf8Bytes(md5PwdStr));
    }

    protected static final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String bufferToHex(byte[] bytes) {
        return bufferToHex(bytes, 0, bytes.length);
    }

    private static String bufferToHex(byte[] bytes, int offset, int length) {
        StringBuffer stringBuffer = new StringBuffer(2 * length);
        int end = offset + length;
        for (int index = offset; index < end; index++) {
            appendHexPair(bytes[index], stringBuffer);
        }
        return stringBuffer.toString();
    }

    private static void appendHexPair(byte bt, StringBuffer stringBuffer) {
        // Masking stops negative bytes from sign-extending: for 0xA7 (-89), (0xA7 & 0xf0) >> 4 =
        // 10 gives 'a' and 0xA7 & 0xf = 7 gives '7', so the output is "a7".
        stringBuffer.append(hexDigits[(bt & 0xf0) >> 4]);
        stringBuffer.append(hexDigits[bt & 0xf]);
    }

}
