/*
 * Empty base type; CommandsSender and CommandsCallback branch on its subclasses using instanceof.
 */
package com.alibaba.sdk.client.wire;

public class WebSocketWireMessage {
}
