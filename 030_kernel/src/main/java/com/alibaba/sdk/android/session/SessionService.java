package com.alibaba.sdk.android.session;

import com.alibaba.sdk.android.model.Result;

/** The signed-in user's session id. */
public interface SessionService {

    Result<String> getSId();

    /** Renews the session and returns the new id. */
    Result<String> refreshSId();
}
