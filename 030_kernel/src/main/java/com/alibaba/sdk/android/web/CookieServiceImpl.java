package com.alibaba.sdk.android.web;

import android.webkit.CookieManager;

/** The kernel's CookieService, over the web views' CookieManager. */
public class CookieServiceImpl implements CookieService {

    @Override
    public void removeCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
