/* Stand-in for the vendor security SDK (SecurityGuard): values the app stores at run time. */
package com.alibaba.wireless.security.open.dynamicdatastore;

import com.alibaba.wireless.security.open.SecException;

public interface IDynamicDataStoreComponent {

    int putByteArray(String key, byte[] value) throws SecException;

    byte[] getByteArray(String key) throws SecException;
}
