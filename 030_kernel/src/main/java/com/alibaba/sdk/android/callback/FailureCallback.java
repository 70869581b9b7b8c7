package com.alibaba.sdk.android.callback;

/** Told when a call fails: the code and its message. */
public interface FailureCallback {

    void onFailure(int code, String message);
}
