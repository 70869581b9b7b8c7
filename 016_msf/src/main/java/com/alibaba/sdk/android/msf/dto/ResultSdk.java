package com.alibaba.sdk.android.msf.dto;

/**
 * What one msf server call gave: success, error code and message, and the reply's object. A call
 * counts as failed until the reply says otherwise, so the error paths that only set a code read as
 * failures.
 */
public class ResultSdk<T> {

	private boolean success = false;
	private int errorCode;
	private String errorMessage;
	private T object;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
