/* Stand-in for the AppLink SDK: signs a jump's parameters with the app's secret. */
package com.taobao.applink.secret;

public interface TBAppLinkSecret {

    String sign(String stringToSign);
}
