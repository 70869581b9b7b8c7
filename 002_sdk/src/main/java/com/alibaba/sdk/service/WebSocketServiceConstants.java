/*
 * String constants for the service: a protocol version tag, the wake-lock tag and the heartbeat
 * broadcast action.
 */
package com.alibaba.sdk.service;

public class WebSocketServiceConstants {
    // 服务协议版本
    static final String VERSION = "v0";
    // 唤醒锁标签
    static final String PING_WAKELOCK = "WebSocketService.client.";
    // 心跳广播的 action
    static final String PING_SENDER = "WebSocketService.pingSender.";
}
