/*
 * Stand-in for the social login SDK's service, a sign-in service that is not rebuilt here. Its
 * authorization completes at once, on the UI thread, for the account the settings name
 * ("umeng.openId", "umeng.accessToken"): QQ and WeChat answer "openid" and "access_token", Sina
 * Weibo "uid" and "access_key". A platform whose handler was not added, or was added without an
 * app key, fails.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {

    private final SocializeConfig config = new SocializeConfig();

    public SocializeConfig getConfig() {
        return config;
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA media, final SocializeListeners.UMAuthListener listener) {
        final UMSsoHandler handler = config.getHandler(media);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(media);
                if (handler == null || handler.getAppKey() == null || handler.getAppKey().length() == 0) {
                    listener.onError(new SocializeException("no app key for " + media), media);
                    return;
                }
                Bundle values = new Bundle();
                values.putString(media == SHARE_MEDIA.SINA ? "uid" : "openid", AlibabaSDK.getGlobalProperty("umeng.openId"));
                values.putString(media == SHARE_MEDIA.SINA ? "access_key" : "access_token",
                        AlibabaSDK.getGlobalProperty("umeng.accessToken"));
                listener.onComplete(values, media);
            }
        });
    }
}
