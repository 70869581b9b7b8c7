package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;

/**
 * @Description 心跳应答: a token, the skills offered (comma list), the worker's rate, and resetState
 * (1 forces a new login)
 */
public class HeartBeatResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private String skill;
	private String msfRate;
	private int resetState;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSkill() {
		return skill;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public String getMsfRate() {
		return msfRate;
	}

	public void setMsfRate(String msfRate) {
		this.msfRate = msfRate;
	}

	public int getResetState() {
		return resetState;
	}

	public void setResetState(int resetState) {
		this.resetState = resetState;
	}
}
