package com.alibaba.sdk.android.feedback.impl;

import android.content.Context;

/**
 * 权限与原因
 */
public interface IPermissionRationale {
    /**
     * 当权限被拒绝时，加入提示权限重要性的弹框
     */
    void onPermissionDenied(Context context,String permission);
}
