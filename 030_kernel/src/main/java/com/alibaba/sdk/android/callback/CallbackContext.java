package com.alibaba.sdk.android.callback;

/** The callback of the SDK page opened last: the page reports its outcome to it. */
public class CallbackContext {

    public static FailureCallback tradeProcessCallback;
}
