/*
 * Declares the tlog contract: five level-named logging calls taking a tag and message, and two
 * log-file upload calls, one with an explicit file path and one without.
 */
package com.alibaba.sdk.android.tlog.service;

import android.content.Context;

import com.alibaba.sdk.android.tlog.file.TlogFileUploadListener;

import java.util.Map;

public interface TlogService {
    void logv(String tag, String message);

    void logd(String tag, String message);

    void logi(String tag, String message);

    void logw(String tag, String message);

    void loge(String tag, String message);

    void uploadLogFile(Context context,Map<String,Object> extras,TlogFileUploadListener tlogFileUploadListener);
    void uploadLogFile(Context context,Map<String,Object> extras,String filePath,TlogFileUploadListener tlogFileUploadListener);
}
