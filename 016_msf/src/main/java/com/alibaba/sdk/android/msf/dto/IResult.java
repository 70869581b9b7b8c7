/*
 * Read-only view of a call outcome: success flag, error details, payload and timings.
 */
package com.alibaba.sdk.android.msf.dto;

public interface IResult<T> {

	boolean isSuccess();
	
	String getErrorMessage();
	
	int getErrorCode();
	
	T getObject();
	
	
	Long getGmtCurrentTime();
	Long getCostTime();
}
