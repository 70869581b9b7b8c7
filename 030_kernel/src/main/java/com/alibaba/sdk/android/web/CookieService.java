package com.alibaba.sdk.android.web;

/** The cookies of the SDK's web views. */
public interface CookieService {

    void removeCookies();
}
