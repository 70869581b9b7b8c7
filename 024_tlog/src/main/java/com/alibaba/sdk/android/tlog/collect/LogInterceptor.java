/*
 * Callback deciding per level and module whether to log; transforms bytes.
 */
package com.alibaba.sdk.android.tlog.collect;

public interface LogInterceptor {
	public boolean shouldLog(LogLevel level, String module);
	
	public byte[] process(byte[] bytes);
}
