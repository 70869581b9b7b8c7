/*
 * Marker type for messages; it declares no members.
 */
package com.alibaba.sdk.client;

public abstract interface IWebSocketMessage
{
}
