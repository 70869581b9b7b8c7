/*
 * Serializable request body shared by the sign-in and code-resend calls, which are told apart by
 * isSign. It carries the device and SIM, the position as latitude and longitude text, and the
 * order and service the request concerns.
 */
package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;

/**
 * @Description 签到/补发确认码请求: the device, where it is, the order, and whether this is the sign
 * (isSign true) or a resend of the code
 */
public class IdentifyCodeReqDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deviceId;
	private boolean isSign;
	private String mobileCardId;
	/**
	 * Latitude and longitude are kept as text, so whatever formatting the caller applied is
	 * exactly what gets sent.
	 */
	private String lat;
	private String lon;
	private String tpId;
	private String orderIds;
	private String outerId;
	private String mobile;
	/**
	 * Defaults to 0 when never set, as isSign defaults to false, so a request whose flag is never
	 * set asks for a resend rather than a sign.
	 */
	private int serviceType;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean getIsSign() {
		return isSign;
	}

	public void setIsSign(boolean isSign) {
		this.isSign = isSign;
	}

	public String getMobileCardId() {
		return mobileCardId;
	}

	public void setMobileCardId(String mobileCardId) {
		this.mobileCardId = mobileCardId;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getTpId() {
		return tpId;
	}

	public void setTpId(String tpId) {
		this.tpId = tpId;
	}

	public String getOrderIds() {
		return orderIds;
	}

	public void setOrderIds(String orderIds) {
		this.orderIds = orderIds;
	}

	public String getOuterId() {
		return outerId;
	}

	public void setOuterId(String outerId) {
		this.outerId = outerId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
}
