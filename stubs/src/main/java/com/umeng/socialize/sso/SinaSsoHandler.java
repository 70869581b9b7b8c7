/* Stand-in for the social login SDK: the Sina Weibo sign-in handler. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler(Activity activity, String appKey) {
        super(SHARE_MEDIA.SINA, appKey);
    }
}
