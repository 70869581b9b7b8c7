package com.alibaba.sdk.android.tlog.collect;

/** Gives the app key when it is needed. */
public interface AppKeyProvider {
	String getAppKey();
}
