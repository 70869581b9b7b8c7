/*
 * Serializable holder for a signing outcome. It carries the caller's outer id, order list, tpId
 * and service type, plus whether signing and verification succeeded and an image path. It has only
 * plain getters and setters, with no checks.
 */
package com.alibaba.sdk.android.msf.plugin;

import java.io.Serializable;

public class ResultToPartner implements Serializable{

	private static final long serialVersionUID = 1L;

	private String outerId;//外部id
	private String orderIds;//对应的订单列表
	private String tpId;//操作对象
	/**
	 * Stays -1 until setServiceType is called, since a primitive int cannot be null.
	 */
	private int serviceType = -1;//服务类型

	/**
	 * These boxed flags start as false rather than null, but the setters accept null, so the
	 * getters can still return null.
	 */
	private Boolean siginsuccess = false;//签字成功或者失败
	private Boolean verifysuccess = false;//验证成功或者失败
	private String imgpath;//图片路径

	public String getOuterId() {
		return outerId;
	}

	public void setOuterId(String outerId) {
		this.outerId = outerId;
	}

	public String getOrderIds() {
		return orderIds;
	}

	public void setOrderIds(String orderIds) {
		this.orderIds = orderIds;
	}

	public String getTpId() {
		return tpId;
	}

	public void setTpId(String tpId) {
		this.tpId = tpId;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public Boolean getSiginsuccess() {
		return siginsuccess;
	}

	public void setSiginsuccess(Boolean siginsuccess) {
		this.siginsuccess = siginsuccess;
	}

	public Boolean getVerifysuccess() {
		return verifysuccess;
	}

	public void setVerifysuccess(Boolean verifysuccess) {
		this.verifysuccess = verifysuccess;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

}
