/*
 * Reports a verification result as an MsfParam, through one method on success and another on
 * failure.
 */
package com.alibaba.sdk.android.msf.plugin;

/**
 * 等待结果的回调函数
 */
public interface MsfCallback {
	public void onSuccess(MsfParam param);

	public void onFailure(MsfParam param);
}
