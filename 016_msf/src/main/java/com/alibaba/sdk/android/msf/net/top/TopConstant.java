/*
 * Holds the shared RPC method names, the protocol version sent with every request, and the error
 * code and user-facing message that callers set when a call returns null or throws.
 */
package com.alibaba.sdk.android.msf.net.top;

public class TopConstant {

    public static final String VESION = "1.0.0";

    public static final String LOGIN_METHOD = "tmall-msf-login";

    public static final String SENDLOGINCODE_METHOD = "tmall-msf-sendlogincode";

    public static final String REGISTER_METHOD = "tmall-msf-register";

    public static final String HEARTBEAT_METHOD = "tmall-msf-heartbeat";

    public static final String SIGN_METHOD = "tmall-msf-identifycode-request";

    public static final String IDENTIFY_METHOD = "tmall-msf-android-sdk-new";

    public static final String UPLOADIMG_METHOD = "tmall-msf-img-upload";

    /**
     * Set on the client side when there is no usable reply; codes from a parsed reply are copied
     * exactly as sent.
     */
    public static final int RUNERROR = -1;

    public static final String ERRORMSG ="服务端错误，请稍后重试。";

}
