package com.alibaba.sdk.android.dpa.util;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

/** Name lookups for the CAS client, through the HTTP DNS plug-in's service. */
public class HttpdnsMini {

    private static final HttpdnsMini instance = new HttpdnsMini();

    public static HttpdnsMini getInstance() {
        return instance;
    }

    /** The cached IP of host, or null while HTTP DNS resolves it. */
    public String getIpByHostAsync(String host) {
        HttpDnsService service = AlibabaSDK.getService(HttpDnsService.class);
        return service == null ? null : service.getIpByHostAsync(host);
    }
}
