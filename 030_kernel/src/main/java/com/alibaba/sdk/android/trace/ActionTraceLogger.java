/*
 * Logs one traced action under the tag "module.action" at the level it was made with. infos stores
 * the inputs, begin records the start time and logs them, and success or failed logs the elapsed
 * milliseconds; failed always logs at error level. Call begin before success or failed, because
 * the elapsed time is measured from beginTime, which stays 0 until begin runs.
 */
package com.alibaba.sdk.android.trace;

import android.util.Log;

import java.util.Map;

/** Traces one run of an action: its inputs, its start, and how it ended after how long. */
public class ActionTraceLogger {

    private final int level;
    private final String tag;
    private Map<?, ?> infos;
    private long beginTime;

    /**
     * Package-private, so loggers come from TraceLoggerManager.action, which makes a new one for
     * each call.
     */
    ActionTraceLogger(int level, String module, String action) {
        this.level = level;
        this.tag = module + "." + action;
    }

    public ActionTraceLogger infos(Map<?, ?> infos) {
        this.infos = infos;
        return this;
    }

    public ActionTraceLogger begin() {
        beginTime = System.currentTimeMillis();
        // A null infos logs just "begin"; otherwise the map's toString follows, e.g. "begin
        // {id=1}".
        Log.println(level, tag, "begin" + (infos == null ? "" : " " + infos));
        return this;
    }

    /** Milliseconds since begin. */
    public long getCaseTime() {
        return System.currentTimeMillis() - beginTime;
    }

    public void success() {
        success(null, null);
    }

    public void success(String key, Object value) {
        // With key "orderId" and value 7 after 42 ms, this logs "success in 42 ms, orderId=7";
        // with a null key, only "success in 42 ms".
        Log.println(level, tag, "success in " + getCaseTime() + " ms" + (key == null ? "" : ", " + key + "=" + value));
    }

    public void failed() {
        failed(null, null);
    }

    public void failed(String key, Throwable t) {
        Log.println(Log.ERROR, tag, "failed in " + getCaseTime() + " ms" + (key == null ? "" : ", " + key + "=" + t));
    }
}
