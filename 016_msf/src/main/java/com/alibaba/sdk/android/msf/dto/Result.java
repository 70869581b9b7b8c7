/*
 * Holds a service call's status: success flag, error code and message, server time and the raw
 * JSON. initByJson copies the error and time fields from a response object into this instance. It
 * does not set success or store the JSON, which stay whatever setSuccess and setJsonObject set.
 */
package com.alibaba.sdk.android.msf.dto;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

public class Result {

	public static final int MTOPERROR=-9999;
	private boolean success=true;
	private String errorMessage;
	private int errorCode;
	private Long gmtCurrentTime;
	
	private JSONObject jsonObject;
	
	/**
	 * Reads each key only when present and expects its value to be a String. errorCode "12"
	 * becomes 12; "abc" or a non-string value is logged and becomes -999. A bad gmtCurrentTime is
	 * logged and leaves the field as it was.
	 */
	public void initByJson(JSONObject jsonObject){
		
		if (jsonObject.containsKey("errorCode")) {
			try {
				errorCode = Integer
						.valueOf((String) jsonObject.get("errorCode"));
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "返回errorcode为非数字",
						e);
				errorCode = -999;
			}
		}
		if (jsonObject.containsKey("gmtCurrentTime")) {
			try {
				gmtCurrentTime = Long.valueOf((String) jsonObject
						.get("gmtCurrentTime"));
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "返回gmtCurrentTime为非数字",
						e);
			}
		}
		
		if (jsonObject.containsKey("errorMessage")) {
			errorMessage = (String) jsonObject.get("errorMessage");
		}
	} 
	
	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Falls back to the device clock when no server time was parsed, and stores it so later calls
	 * return the same instant.
	 */
	public Long getGmtCurrentTime() {
		if (null == gmtCurrentTime) {
			gmtCurrentTime = System.currentTimeMillis();
		}
		return gmtCurrentTime;
	}

	public void setGmtCurrentTime(Long gmtCurrentTime) {
		this.gmtCurrentTime = gmtCurrentTime;
	}

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
