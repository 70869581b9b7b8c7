/*
 * Checked exception for client failures, carrying an integer reason code from the constants below.
 */
package com.alibaba.sdk.client.exception;

public class WebSocketException extends Exception {
    public static final short REASON_CODE_CLIENT_EXCEPTION = 0;
    public static final short REASON_CODE_ILLEGAL_ARGUMENT = 1;
    public static final short REASON_CODE_CLIENT_TIMEOUT = 32000;

    public static final short REASON_CODE_WRITE_TIMEOUT = 32002;

    public static final short REASON_CODE_CLIENT_CONNECTED = 32100;

    public static final short REASON_CODE_CLIENT_DISCONNECTING = 32102;

    public static final short REASON_CODE_CLIENT_NOT_CONNECTED = 32104;

    public static final short REASON_CODE_CONNECT_IN_PROGRESS = 32110;

    public static final short REASON_CODE_CLIENT_CLOSED = 32111;

    /**
     * Set only by the int constructor; the other constructors leave it 0, which equals
     * REASON_CODE_CLIENT_EXCEPTION.
     */
    private int mReasonCode;

    public WebSocketException(String message) {
        super(message);
    }

    /**
     * The message embeds the code, for example "reason code 32104" for
     * REASON_CODE_CLIENT_NOT_CONNECTED.
     */
    public WebSocketException(int reasonCode) {
        super("reason code " + reasonCode);
        this.mReasonCode = reasonCode;
    }

    public WebSocketException(Throwable cause) {
        // Uses an empty message; a null cause is accepted, which happens when the socket closes
        // without an exception.
        super("", cause);
    }

    public int getReasonCode() {
        return mReasonCode;
    }
}
