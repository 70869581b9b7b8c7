package com.alibaba.sdk.android.openaccount.callback;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.session.model.Session;

/** Told how a sign-in ended: the new session, or the failure's code and message. */
public interface LoginCallback extends FailureCallback {

    void onSuccess(Session session);
}
