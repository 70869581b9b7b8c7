package com.alibaba.sdk.android.tds;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.tds.config.TDSServiceType;

/**
 * The kernel's token distribution: hands out the federation token of a service type, as the
 * settings give it ("tds.<TYPE>.appId", ".accessKeyId", ".accessKeySecret", ".securityToken"); null
 * while the settings hold none for that type.
 */
public class TDSService {

    public FederationToken distributeToken(TDSServiceType type) {
        String prefix = "tds." + type.name() + ".";
        String appId = AlibabaSDK.getGlobalProperty(prefix + "appId");
        String accessKeyId = AlibabaSDK.getGlobalProperty(prefix + "accessKeyId");
        String accessKeySecret = AlibabaSDK.getGlobalProperty(prefix + "accessKeySecret");
        if (appId == null || accessKeyId == null || accessKeySecret == null) {
            return null;
        }
        return new FederationToken(appId, accessKeyId, accessKeySecret,
                AlibabaSDK.getGlobalProperty(prefix + "securityToken"));
    }
}
