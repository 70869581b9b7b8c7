package com.alibaba.sdk.android.media.utils;

/**
 * Why an upload or a load failed: a code (an HTTP status or the SDK's own, 0 when none) and a
 * message.
 */
public class FailReason {

    protected int code;
    protected String message;

    public FailReason() {
    }

    public FailReason(String message) {
        this.message = message;
    }

    public FailReason(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FailReason{code=" + code + ", message=" + message + "}";
    }
}
