/*
 * Serializable request body for the heartbeat call. It identifies the worker's phone, SIM and
 * device, and says which kind of heartbeat this is.
 */
package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;

/**
 * @Description 心跳请求: the worker's mobile, SIM and device, and the type (2 on the splash, 1 periodic)
 */
public class HeartBeatRequestDTO implements Serializable {

	/**
	 * Fixed at 1, so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String mobile;
	private String mobileCardId;
	private String deviceId;
	private int type;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobileCardId() {
		return mobileCardId;
	}

	public void setMobileCardId(String mobileCardId) {
		this.mobileCardId = mobileCardId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
