/*
 * Carries a call's outcome; the two factories build success and failure results, and isSuccess
 * compares the code with ResultCode.SUCCESS.
 */
package com.alibaba.sdk.android.model;

import com.alibaba.sdk.android.ResultCode;

/** The outcome of a call: its code (ResultCode.SUCCESS when it worked), message and data. */
public class Result<T> {

    public int code;
    public String message;
    /**
     * Null unless built by result(data) or set directly.
     */
    public T data;

    public boolean isSuccess() {
        return code == ResultCode.SUCCESS.code;
    }

    public static <T> Result<T> result(T data) {
        Result<T> result = new Result<T>();
        result.code = ResultCode.SUCCESS.code;
        result.message = ResultCode.SUCCESS.message;
        result.data = data;
        return result;
    }

    /**
     * Leaves data null; isSuccess is true only if code equals ResultCode.SUCCESS's code.
     */
    public static <T> Result<T> result(int code, String message) {
        Result<T> result = new Result<T>();
        result.code = code;
        result.message = message;
        return result;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
