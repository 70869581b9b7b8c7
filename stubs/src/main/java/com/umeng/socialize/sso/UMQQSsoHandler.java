/* Stand-in for the social login SDK: the QQ sign-in handler. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QQ, appId);
    }
}
