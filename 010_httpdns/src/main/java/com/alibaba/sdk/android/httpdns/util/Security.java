/*
 * Hashing and encoding helpers for the resolver. getHmacSHA1 signs request data for ServerArgs'
 * Authorization header and returns unwrapped Base64. getCheckSum computes a two-stage MD5 whose
 * key comes from a fixed string prepared once in the private singleton constructor. encrypt and
 * decrypt are Base64 encoding and decoding with default flags.
 */
package com.alibaba.sdk.android.httpdns.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密相关函数
 */
public class Security {

    private String argsHost = "";

    private Security() {
        ArrayList<String> host_test_list = new ArrayList<String>();
        host_test_list.add("img01.taobaocdn.com");
        host_test_list.add("img02.taobaocdn.com");
        host_test_list.add("gw.alicdn.com");
        for (int i = 0; i < host_test_list.size(); i++) {
            argsHost += host_test_list.get(i);
        }
        // Only the first 31 characters of the joined list are kept as input for deriving the key.
        argsHost = argsHost.substring(0, 31);
    }

    private static class Singleton {
        static Security instance = new Security();
    }

    /**
     * Package-private, so code outside this package cannot obtain the instance through this
     * method.
     */
    static Security getInstance() {
        return Singleton.instance;
    }

    public String getCheckSum(String data) {
        if (data == null || data.equals("")) {
            return "";
        }
        // The inner call hashes the fixed input and keeps its first 16 hex characters as the key
        // for the outer hash, giving a 32-character MD5 of key + "&" + data.
        return dealChecksum(data, dealChecksum(argsHost, "oss.com")
                .substring(0, 16));
    }

    /**
     * dealChecksum 对key和字符串计算MD5摘要
     *
     * @param strSrc 待处理字符串
     * @param key    key密匙
     * @return 32位十六进制摘要，失败时为空串
     */
    private static String dealChecksum(String strSrc, String key) {
        if (strSrc == null || key == null) {
            return "";
        }
        // The key comes first, joined by an ampersand, so key k and data d hash the bytes of
        // "k&d".
        byte[] bt = (key + "&" + strSrc).getBytes();
        MessageDigest md;
        String strDes;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(bt);
            strDes = bytes2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        // An MD5 digest is 16 bytes, which bytes2Hex turns into 32 characters, so the whole digest
        // is kept.
        if (strDes.length() >= 32) {
            return strDes.substring(0, 32);
        } else {
            return "";
        }
    }

    /**
     * bytes2Hex byte数组 转化为 16进制的string
     *
     * @param bts 待转化的Byte 数组
     * @return 转化后的String
     */
    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (byte bt : bts) {
            // Masking with 0xFF maps negative bytes to 0–255, and single digits get a leading
            // zero: byte -1 becomes "ff" and byte 10 becomes "0a".
            tmp = (Integer.toHexString(bt & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * Base64编码字符串
     */
    public String encrypt(String value) {
        if (isEmptyOrNull(value)) {
            return "";
        }
        // Flag 0 is Base64.DEFAULT, which inserts line breaks in the output, unlike the NO_WRAP
        // used for the signature.
        return Base64.encodeToString(value.getBytes(), 0);
    }

    /**
     * Base64解码字符串
     */
    public String decrypt(String secretStr) {
        if (isEmptyOrNull(secretStr)) {
            return "";
        }
        try {
            // Malformed input is caught and yields an empty string, the same as empty input.
            return new String(Base64.decode(secretStr, 0));
        } catch (Throwable e) {
            HttpDnsLog.Loge("httpdns", e.getMessage());
            return "";
        }
    }

    /**
     * 判断字符串是否空
     */
    boolean isEmptyOrNull(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * A null key gives an empty string, as does any signing exception, which is logged.
     */
    public static String getHmacSHA1(String data, String key) {
        String SHA_ALGORITHM = "HmacSHA1";
        String result = "";
        if (key == null)
            return "";
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), SHA_ALGORITHM);
            Mac mac = Mac.getInstance(SHA_ALGORITHM);

            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // NO_WRAP keeps the signature on one line so it can go into an HTTP header.
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            HttpDnsLog.Loge("httpdns", e.getMessage());
        }
        return result;
    }
}
