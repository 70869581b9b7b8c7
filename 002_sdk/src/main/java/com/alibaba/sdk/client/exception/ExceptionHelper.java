/*
 * Static factories for WebSocketException from a reason code or a cause; the private constructor
 * throws, so no instance can exist.
 */
package com.alibaba.sdk.client.exception;

public class ExceptionHelper {
    public static WebSocketException createWebSocketException(int reasonCode) {
        return new WebSocketException(reasonCode);
    }

    public static WebSocketException createWebSocketException(Throwable cause) {
        return new WebSocketException(cause);
    }

    private ExceptionHelper() {
        throw new RuntimeException("ExceptionHelper not allowed to be instantiated");
    }
}
