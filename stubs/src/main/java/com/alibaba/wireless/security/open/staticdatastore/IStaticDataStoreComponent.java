/* Stand-in for the vendor security SDK (SecurityGuard): the app's stored keys. */
package com.alibaba.wireless.security.open.staticdatastore;

import com.alibaba.wireless.security.open.SecException;

public interface IStaticDataStoreComponent {

    String getAppKeyByIndex(int index, String authCode) throws SecException;
}
