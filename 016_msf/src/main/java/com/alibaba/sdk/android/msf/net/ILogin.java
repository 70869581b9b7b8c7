/*
 * Contract for signing a worker in; the reply carries the user back.
 */
package com.alibaba.sdk.android.msf.net;

import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;

/**
 * 登录
 */
public interface ILogin {

	ResultSdk<MsfUserDTO> login(MsfUserDTO msfUserDTO);
}
