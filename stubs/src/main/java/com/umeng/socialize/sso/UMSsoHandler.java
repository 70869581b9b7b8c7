/*
 * Stand-in for the social login SDK: a platform's sign-in handler. This stand-in signs in without
 * leaving the app, so no activity result is waited for: authorizeCallBack has nothing to take.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

    private final SHARE_MEDIA media;
    private final String appKey;

    protected UMSsoHandler(SHARE_MEDIA media, String appKey) {
        this.media = media;
        this.appKey = appKey;
    }

    public SHARE_MEDIA getMedia() {
        return media;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getRequestCode() {
        return 10000 + media.ordinal();
    }

    public void addToSocialSDK() {
        SocializeConfig.addHandler(this);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.d("UMSsoHandler", media + ": result " + resultCode + " for " + requestCode + ", nothing waits for it");
    }
}
