package com.alibaba.sdk.android.trace;

/** Hands out trace loggers, one per traced action. */
public class TraceLoggerManager {

    public static final TraceLoggerManager INSTANCE = new TraceLoggerManager();

    /** A logger for one run of action in module; level is the log level (3 debug ... 6 error). */
    public ActionTraceLogger action(int level, String module, String action) {
        return new ActionTraceLogger(level, module, action);
    }
}
