package com.alibaba.sdk.android.session.model;

/** The signed-in user. */
public interface Session {

    String getUserId();
}
