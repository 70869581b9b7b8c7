package com.alibaba.sdk.android.msf.plugin;

/**
 * What a partner hands to showMsf: the worker (name, telephone, company), the partner's system
 * name, up to four photos (JPEG bytes, at most 101 KiB each) and whether the system camera is to
 * be used. The registered MsfCallback gets it back when the flow ends.
 */
public class MsfParam {

	private String userName;
	private String telephone;
	private String userCompany;
	private String system;
	private byte[] img1;
	private byte[] img2;
	private byte[] img3;
	private byte[] img4;
	private boolean useSystemCamera;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getUserCompany() {
		return userCompany;
	}

	public void setUserCompany(String userCompany) {
		this.userCompany = userCompany;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public byte[] getImg1() {
		return img1;
	}

	public void setImg1(byte[] img1) {
		this.img1 = img1;
	}

	public byte[] getImg2() {
		return img2;
	}

	public void setImg2(byte[] img2) {
		this.img2 = img2;
	}

	public byte[] getImg3() {
		return img3;
	}

	public void setImg3(byte[] img3) {
		this.img3 = img3;
	}

	public byte[] getImg4() {
		return img4;
	}

	public void setImg4(byte[] img4) {
		this.img4 = img4;
	}

	public boolean isUseSystemCamera() {
		return useSystemCamera;
	}

	public void setUseSystemCamera(boolean useSystemCamera) {
		this.useSystemCamera = useSystemCamera;
	}
}
