package com.alibaba.sdk.android.media.a;

import java.util.Map;

/**
 * Keeps the media SDK's report records (LogFileManager: one JSON line each in the day's file).
 */
public interface LogRecorder {

    void record(Map<String, String> map);
}
