/*
 * Plain mutable holder for one log record: source method and line, time, level, message, tag,
 * arguments, module and thread name.
 */
package com.alibaba.sdk.android.tlog.collect;

public final class LogEntry {
    public String methodName;
    public int lineNumber;
    public long timestamp;
    public LogLevel level;
    public String message;
    public String tag;
    public Object[] args;
    public String module;
    public String threadName;
}
