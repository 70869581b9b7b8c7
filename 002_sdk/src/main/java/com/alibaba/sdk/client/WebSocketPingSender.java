/*
 * Heartbeat timer contract: init receives the owning ClientCommands, start and stop control it,
 * and schedule takes a millisecond delay.
 */
package com.alibaba.sdk.client;

import com.alibaba.sdk.client.internal.ClientCommands;

public abstract interface WebSocketPingSender {
    public abstract void init(ClientCommands clientCommands);

    public abstract void start();

    public abstract void stop();

    public abstract void schedule(long delayInMilliseconds);
}
