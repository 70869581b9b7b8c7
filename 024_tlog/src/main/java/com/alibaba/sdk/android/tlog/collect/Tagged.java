/*
 * Contract for types that report a name through getName.
 */
package com.alibaba.sdk.android.tlog.collect;

public interface Tagged {
	public String getName();
}
