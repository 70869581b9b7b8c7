/*
 * Contract for registering a worker; the type of the reply's object is left open.
 */
package com.alibaba.sdk.android.msf.net;

import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;

/**
 * 注册
 */
public interface IRegister {

	ResultSdk<?> register(MsfUserDTO msfUserDTO);
}
