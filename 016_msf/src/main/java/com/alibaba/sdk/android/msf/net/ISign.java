/*
 * Contract for the sign or code-resend call; the reply's object is text.
 */
package com.alibaba.sdk.android.msf.net;

import com.alibaba.sdk.android.msf.dto.IdentifyCodeReqDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;

/**
 * 签到/补发确认码
 */
public interface ISign {

	ResultSdk<String> sign(IdentifyCodeReqDTO codeReq);
}
