package com.alibaba.sdk.android.media.core;

import com.alibaba.sdk.android.media.utils.EncodeUtil;

import org.json.JSONObject;

/**
 * One signed session id for an app key and an expiration time. The id is built on the first getSid
 * call and then cached. It is the Base64 of the JSON {appkey, expiration}, a colon, and the
 * signature of that JSON's Base64 form, signed under appKey.
 */
class SidObject {
    private String appKey;
    private long expiration;
    private String sid;

    SidObject(String appKey, long expiration) {
        this.appKey = appKey;
        this.expiration = expiration;
    }

    String getSid() {
        if (null == sid) {
            // This locks on the class, so building the id for any one instance blocks every other
            // instance.
            synchronized (SidObject.class) {
                if (null == sid) {
                    sid = getSidFromSGuard();
                }
            }
        }
        return sid;
    }

    boolean isValid() {
        // Valid while more than one minute remains before expiration, measured on the
        // server-adjusted clock.
        return !ServerTimeFactory.checkExpire(expiration);
    }

    private String getSidFromSGuard() {
        String content = sidJsonContent();
        String encodedData = EncodeUtil.encodeBase64(content);
        String signData = SecurityGuardHelper.signBaseHMAC_SHA1(encodedData, appKey, MediaContext.context);
        return EncodeUtil.encodeBase64(content + ":" + signData);
    }

    private String sidJsonContent() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("appkey", appKey);
            jsonObj.put("expiration", expiration);
            return jsonObj.toString();
        } catch (Exception e) {
            return null;
        }

    }
}
