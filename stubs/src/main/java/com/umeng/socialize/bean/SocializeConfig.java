/* Stand-in for the social login SDK: the sign-in handlers added, by platform and request code. */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocializeConfig {

    private static final Map<SHARE_MEDIA, UMSsoHandler> handlers = new ConcurrentHashMap<SHARE_MEDIA, UMSsoHandler>();

    public static void addHandler(UMSsoHandler handler) {
        handlers.put(handler.getMedia(), handler);
    }

    public UMSsoHandler getHandler(SHARE_MEDIA media) {
        return media == null ? null : handlers.get(media);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler handler : handlers.values()) {
            if (handler.getRequestCode() == requestCode) {
                return handler;
            }
        }
        return null;
    }
}
