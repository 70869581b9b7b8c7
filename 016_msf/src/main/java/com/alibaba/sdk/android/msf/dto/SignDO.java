/*
 * Result of a sign-in attempt: whether login is needed, whether sign-in succeeded, the user, a
 * code from the phone and an error text.
 */
package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;

/**
 * @Description 签到
 *
 */
public class SignDO implements Serializable{
	
	private static final long serialVersionUID = 7056701318400811935L;
	/**
	 * Both flags start false, so a new object reports no login required and not signed.
	 */
	private boolean needlogin = false;
	private boolean signstate = false;

	/**
	 * Null until setMdto is called; no getter here guards against that.
	 */
	private MsfUserDTO mdto;
	private String codefromMobile;
	
	private String signerrormsg;
	
	
	public boolean isNeedlogin() {
		return needlogin;
	}
	public void setNeedlogin(boolean needlogin) {
		this.needlogin = needlogin;
	}
	public boolean isSignstate() {
		return signstate;
	}
	public void setSignstate(boolean signstate) {
		this.signstate = signstate;
	}

	public MsfUserDTO getMdto() {
		return mdto;
	}
	public void setMdto(MsfUserDTO mdto) {
		this.mdto = mdto;
	}
	public String getCodefromMobile() {
		return codefromMobile;
	}
	public void setCodefromMobile(String codefromMobile) {
		this.codefromMobile = codefromMobile;
	}
	public String getSignerrormsg() {
		return signerrormsg;
	}
	public void setSignerrormsg(String signerrormsg) {
		this.signerrormsg = signerrormsg;
	}

	
}
