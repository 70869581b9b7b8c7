package com.alibaba.sdk.android.login;

import com.alibaba.sdk.android.session.model.Session;

public interface LoginService {

    /** The current session, or null when nobody is signed in. */
    Session getSession();
}
