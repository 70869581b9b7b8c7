package com.alibaba.sdk.android.ui.support;

/** Told by a result handler about the result of an activity an app's web view started. */
public interface OnActivityResultCallback {

    void onAuthCancel();
}
