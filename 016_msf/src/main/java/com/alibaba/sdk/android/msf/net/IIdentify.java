package com.alibaba.sdk.android.msf.net;

import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;

/**
 * 核销 (identify with the code and the uploaded photos)
 */
public interface IIdentify {

	ResultSdk<String> identify(MsfIdentifyDTO midto);
}
