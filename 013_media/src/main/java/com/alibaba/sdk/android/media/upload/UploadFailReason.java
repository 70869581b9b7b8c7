/*
 * Upload-specific failure reason that can recognise a rejected upload token in a 400 response and
 * trigger a token refresh, so the caller can retry.
 */
package com.alibaba.sdk.android.media.upload;

import android.text.TextUtils;

import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.MediaLog;

import org.json.JSONObject;

/**
 * upload fail error
 */
final class UploadFailReason extends FailReason {

    public static final UploadFailReason UNKNOWN = new UploadFailReason(" unknown error");

    public UploadFailReason() {
        super();
    }

    public UploadFailReason(String message) {
        super(message);
    }

    public UploadFailReason(int code, String message) {
        super(code, message);
    }

    /**
     * Returns true only when four things hold: the code is 400, the body's message is
     * "InvalidToken", the task relies on SidTokenManager (no generator and no direct token), and
     * the new request succeeds. The stale token is removed first, so check has to request a new
     * one.
     */
    public boolean checkFail(UploadTaskImpl task) {
        if (400 == code) {
            String netFailMessage = getNetFailMessage();
            if ("InvalidToken".equals(netFailMessage)) {
                if (task.mEngine.mTokenGenerator == null && task.token == null) {
                    SidTokenManager.remove(task.namespace);
                    return SidTokenManager.check(task);
                }
            }
        }
        return false;
    }

    /**
     * Reads "message" from the stored text parsed as JSON. Text that is not JSON, or lacks that
     * field, is logged and gives null.
     */
    private String getNetFailMessage() {
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                if (jsonObject == null) {
                    return null;
                }
                return jsonObject.getString("message");
            } catch (Exception e) {
                MediaLog.printStack(e);
            }
        }
        return null;
    }
}
