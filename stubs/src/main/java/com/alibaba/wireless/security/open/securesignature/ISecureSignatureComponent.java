/* Stand-in for the vendor security SDK (SecurityGuard): request signing. */
package com.alibaba.wireless.security.open.securesignature;

import com.alibaba.wireless.security.open.SecurityGuardParamContext;

public interface ISecureSignatureComponent {

    String signRequest(SecurityGuardParamContext paramContext, String authCode);
}
