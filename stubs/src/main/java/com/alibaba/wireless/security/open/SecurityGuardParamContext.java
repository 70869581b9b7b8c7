/* Stand-in for the vendor security SDK (SecurityGuard): a signing request. */
package com.alibaba.wireless.security.open;

import java.util.Map;

public class SecurityGuardParamContext {

    public String appKey;
    /** 3: HMAC-SHA1 of paramMap's "INPUT" with the app's secret; 0: TOP's MD5 of secret, INPUT, secret. */
    public int requestType;
    public Map<String, String> paramMap;
}
