package com.alibaba.sdk.android.message;

/** One entry of the code's message catalogue, its text filled with the caller's arguments. */
public class Message {

    public int code;
    public String message;

    public Message(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static Message create(int code, Object... args) {
        return MessageUtils.createMessage(code, args);
    }

    @Override
    public String toString() {
        return "[" + code + "] " + message;
    }
}
