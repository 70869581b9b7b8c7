/*
 * Runs a third-party OAuth login through the Umeng social service for one of three integer
 * platform types (2, 3 and 4), then passes the resulting token data to a login task. Static tables
 * give each type its Umeng media constant and the bundle key names to read. doOauth registers that
 * platform's SSO handler with the stored app credential and starts verification. On completion it
 * builds a LoginByOauthRequest. authorizeCallback routes an activity result to the SSO handler
 * registered for its request code.
 */
package com.alibaba.sdk.android.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UmengServiceWrapper {
    /**
     * One shared instance, so every call goes through the same socialService.
     */
    public static final UmengServiceWrapper INSTANCE = new UmengServiceWrapper();
    private UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.login");;

    // map ali type to umeng type
    private static Map<Integer, SHARE_MEDIA> shareMediaByType = new HashMap<Integer, SHARE_MEDIA>();

    /**
     * Per type, the bundle key names that OauthInfoConfig exposes for reading the token and user
     * id; type 3 also supplies a third key name.
     */
    private static Map<Integer, OauthInfoConfig> oauthInfoConfigs = new HashMap<Integer, OauthInfoConfig>();

    static {
        oauthInfoConfigs.put(4, new OauthInfoConfig("openid", "access_token"));
        oauthInfoConfigs.put(3, new OauthInfoConfig("uid", "access_token", "access_key"));
        oauthInfoConfigs.put(2, new OauthInfoConfig("openid", "access_token"));


        shareMediaByType.put(4, SHARE_MEDIA.QQ);
        shareMediaByType.put(3, SHARE_MEDIA.SINA);
        shareMediaByType.put(2, SHARE_MEDIA.WEIXIN);
    }

    public void doOauth(final Activity activity, final LoginCallback callback, final int type,
                        final Map<Integer, AppCredential> credentials) {


        // A type with no stored credential gets a fresh AppCredential, so the appKey and appSecret
        // reads below do not hit a null reference.
        AppCredential temp = credentials.get(type);
        if (null == temp) {
            temp = new AppCredential();
        }
        final AppCredential credential = temp;

        // Both lookups return null for any type other than 2, 3 or 4, and in that case no SSO
        // handler is registered below.
        final SHARE_MEDIA media = shareMediaByType.get(type);
        final OauthInfoConfig config = oauthInfoConfigs.get(type);

        // 注册微博授权实现
        if (type == 3) {
            SinaSsoHandler sinaSsoHandler = new SinaSsoHandler(activity, credential.appKey);
            sinaSsoHandler.addToSocialSDK();
        } else if (type == 4) { // 注册QQ授权实现
            UMQQSsoHandler qQSsoHandler = new UMQQSsoHandler(activity, credential.appKey, credential.appSecret);
            qQSsoHandler.addToSocialSDK();
        } else if (type == 2) { // 注册微信授权实现
            UMWXHandler wxHandler = new UMWXHandler(activity, credential.appKey, credential.appSecret);
            wxHandler.addToSocialSDK();
        }

        // 实现不同授权登录平台授权逻辑
        socialService.doOauthVerify(activity, media, new SocializeListeners.UMAuthListener() {

            // This method, onError and onCancel are empty, so the callback receives nothing from
            // this wrapper unless verification completes.
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {

                // Every bundle entry is copied into params, which the task receives in full
                // alongside the request.
                Set<String> keys = bundle.keySet();
                Map<String, Object> params = new HashMap<String, Object>();
                for (String key : keys) {
                    params.put(key, bundle.get(key));
                }

                if (AliSDKLogger.isDebugEnabled()) {
                    AliSDKLogger.d(bundle.toString());
                }

                // If the primary token key is absent, the spare key is tried; accessToken ends up
                // null when neither key is present.
                Object accessTokenObj = params.get(config.accessTokenKey);
                if (null == accessTokenObj) {
                    accessTokenObj = params.get(config.spareAccessTokenKey);
                }
                String accessToken = null == accessTokenObj ? null : accessTokenObj.toString();

                Object openIdObj = params.get(config.openIdKey);
                String openId = null == openIdObj ? null : openIdObj.toString();
                // The request carries the credential's appKey and the caller's original integer
                // type, not the Umeng media constant.
                LoginByOauthRequest request = new LoginByOauthRequest(accessToken, openId, credential.appKey, type);
                new LoginByOauthTask(activity, callback, params, request).execute();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
            }
        });
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // The handler is looked up by request code; if no handler matches, the result is ignored.
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (null != ssoHandler) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
