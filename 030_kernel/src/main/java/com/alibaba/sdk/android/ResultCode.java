/*
 * Pairs a numeric result code with its text from the message catalogue, and the constants are
 * built once when the class loads. Two results compare equal, and hash alike, on code alone,
 * whatever their messages.
 */
package com.alibaba.sdk.android;

import com.alibaba.sdk.android.message.Message;

/** A result code and its message, taken from the message catalogue; equal when the codes are. */
public class ResultCode {

    public static final ResultCode SUCCESS = create(100);
    public static final ResultCode ILLEGAL_PARAM = create(14);
    public static final ResultCode SYSTEM_EXCEPTION = create(10010);
    public static final ResultCode USER_CANCEL = create(806);
    public static final ResultCode GET_ORDER_URL_EXCEPTION = create(10008);
    public static final ResultCode TAOKE_TRACE_FAIL = create(809);
    public static final ResultCode QUERY_ORDER_RESULT_EXCEPTION = create(10009);
    public static final ResultCode REFRESH_SID_EXCEPTION = create(10011);

    public final int code;
    public final String message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ResultCode create(int code, Object... args) {
        return create(Message.create(code, args));
    }

    public static ResultCode create(Message message) {
        return new ResultCode(message.code, message.message);
    }

    /**
     * Results built with different arguments still compare equal, e.g. two SYSTEM_EXCEPTION
     * results naming different targets.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResultCode && ((ResultCode) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        // E.g. code 100 prints as "[100] " followed by its message.
        return "[" + code + "] " + message;
    }
}
