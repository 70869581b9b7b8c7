/*
 * Turns a level, module and message into a LogEntry and hands it to CollectManager for writing.
 * Each public method drops null input and passes fmt as the only argument. log then asks the
 * configured callback whether to record, so nothing is logged without one, and it drops levels
 * whose index is above W's while the cache is full.
 */
package com.alibaba.sdk.android.tlog.collect;

import android.text.TextUtils;
import android.util.Log;

public final class LogPrinter {
	private static void log(LogLevel level, String moduleName, Object... args) {
		String message = "";
		String methodName = "";
		String tagName = "C";
		
		if (TlogConfig.getCallback() == null ||
				!TlogConfig.getCallback().shouldLog(level, moduleName)) {
			return;
		}
		
		if (CollectManager.getInstance().isCacheFull() && level.getIndex() > LogLevel.W.getIndex()) {
			Log.v("TLog.TLog", "delete the log because the memory is limited!");
			return;
		}
		
		String threadName = null;
		LogEntry entry = new LogEntry();
		entry.level = level;
		entry.module = moduleName;
		entry.tag = tagName;
		entry.methodName = methodName;
		entry.message = message;
		entry.threadName = threadName;
		entry.args = args;
		entry.timestamp = System.currentTimeMillis();
		
		// Rough estimate of the formatted record's length, used for the cache limit
		int methodLength = TextUtils.isEmpty(entry.methodName) ? 0 : entry.methodName.length();
		int messageLength = TextUtils.isEmpty(entry.message) ? 0 : entry.message.length();
		int argsLength = 0;
		for (int i = 0; entry.args != null && i < entry.args.length; i++) {
			Object arg = entry.args[i];
			if (arg instanceof String) {
				argsLength += ((String) arg).length();
			} else if (arg instanceof Character) {
				argsLength++;
			} else if (arg instanceof Boolean) {
				argsLength++;
			} else if (arg instanceof Byte) {
				argsLength++;
			} else {
				argsLength += 4;
			}
		}
		// Estimated record length, stored as lineNumber for CollectManager's backlog count.
		// Strings count their length, Character, Boolean and Byte count 1, other values 4. E.g.
		// module "net" with args {"hello"}: 7 + 3 + 1 + 0 + 0 + 13 + 5 = 29.
		int size = 7 + entry.module.length() + 1 + methodLength + messageLength + 13 + argsLength;
		if (!TextUtils.isEmpty(entry.threadName)) {
			size += entry.threadName.length();
		}
		
		entry.lineNumber = size;
		CollectManager.getInstance().enqueue(entry);
	}
	
	public static void verbose(String module, String fmt) {
		if (module == null || fmt == null) {
			return;
		}
		
		log(LogLevel.V, module, fmt);
	}
	
	public static void debug(String module, String fmt) {
		if (module == null || fmt == null) {
			return;
		}
		
		log(LogLevel.D, module, fmt);
	}
	
	public static void info(String module, String fmt) {
		if (module == null || fmt == null) {
			return;
		}
		
		log(LogLevel.I, module, fmt);
	}
	
	public static void warn(String module, String fmt) {
		if (module == null || fmt == null) {
			return;
		}
		
		log(LogLevel.W, module, fmt);
	}
	
	public static void error(String module, String fmt) {
		if (module == null || fmt == null) {
			return;
		}
		
		log(LogLevel.E, module, fmt);
	}
}
