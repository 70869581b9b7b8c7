/*
 * Keeps bookkeeping for one connection: two outbound queues, last send and receive times, the
 * count of pings awaiting pongs, and ping tokens keyed by ping content. Pings go to the head of
 * mPendingFlows and are drained before application messages in mPendingMessages. get blocks on
 * mQueueLock until a queue has work. checkForHeartBeat compares the clock with the stored times to
 * raise a timeout, queue a ping, or reschedule through the ping sender, while notifySent,
 * notifyReceivedMsg and notifyReceivedPong update those times and the count.
 */
package com.alibaba.sdk.client.internal;

import android.util.Log;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketPingSender;
import com.alibaba.sdk.client.exception.ExceptionHelper;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.wire.WebSocketPingMessage;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;

import java.util.Hashtable;
import java.util.Vector;

public class ClientState {
    private static final String TAG = "WebSocket";
    private ClientCommands mClientComms = null;
    private CommandsCallback mCallback = null;

    /**
     * Maps ping content to the token holding that ping's callback; an entry leaves when its pong
     * arrives or on close.
     */
    private Hashtable<String, PingToken> mPingTokens = new Hashtable();
    private long mKeepAlive;
    private long mLastSentTime;
    private long mLastReceivedTime;
    private long mLastPingTime;
    private Object mQueueLock = new Object();
    private Object mPingOutStandingLock = new Object();
    private boolean mIsConnected = false;

    /**
     * Pings written but not yet answered; guarded by mPingOutStandingLock.
     */
    private int mPingOutStanding = 0;

    private WebSocketPingSender mPingSender = null;
    private WebSocketPingMessage mPingMessage = null;

    private volatile Vector mPendingMessages = new Vector();
    private volatile Vector mPendingFlows = new Vector();

    protected ClientState(CommandsCallback callback, ClientCommands comms, WebSocketPingSender pingSender) {
        this.mCallback = callback;
        this.mClientComms = comms;
        this.mPingSender = pingSender;
        this.mPingMessage = new WebSocketPingMessage(generatePingContent());
    }

    public void notifyReceivedMsg(WebSocketWireMessage message) {
        this.mLastReceivedTime = System.currentTimeMillis();
        this.mCallback.messageArrived(message);
    }

    public void notifyQueueLock() {
        synchronized (this.mQueueLock) {
            this.mQueueLock.notifyAll();
        }
    }

    public void notifyReceivedPong(String pingContent) {
        this.mLastReceivedTime = System.currentTimeMillis();

        synchronized (this.mPingOutStandingLock) {
            // Floored at 0, so a pong arriving after disconnect reset the count cannot drive it
            // negative.
            this.mPingOutStanding = Math.max(0, this.mPingOutStanding - 1);
        }
        // A pong whose content has no token updates only the time and the count.
        if (this.mPingTokens.containsKey(pingContent)) {
            IWebSocketActionListener l = this.mPingTokens.get(pingContent).getCallback();
            if (l != null) {
                l.onSuccess();
            }
            this.mPingTokens.remove(pingContent);
        }
    }

    public void notifySentBytes(long sentBytesCount) {
    }

    public PingToken checkForHeartBeat(IWebSocketActionListener callback) throws WebSocketException {
        Log.d("WebSocket", "checkForHeartBeat");
        PingToken token = null;

        // A keep-alive of 0 or less, or a disconnected state, skips the check and this call
        // schedules nothing.
        long keepAliveTime = getKeepAlive();
        if ((this.mIsConnected) && (keepAliveTime > 0L)) {
            long time = System.currentTimeMillis();
            long maxInactiveTime = keepAliveTime + 100;
            synchronized (this.mPingOutStandingLock) {
                // With keep-alive 15000, maxInactiveTime is 15100, so an outstanding ping with
                // nothing received for 15100 ms raises REASON_CODE_CLIENT_TIMEOUT.
                if ((this.mPingOutStanding > 0) && (time - this.mLastReceivedTime >= maxInactiveTime)) {
                    Log.e("WebSocket", "Ping responce timeout, throw exception and close current connection");
                    throw ExceptionHelper.createWebSocketException(WebSocketException.REASON_CODE_CLIENT_TIMEOUT);
                }
                // 30000 ms without receiving and no ping pending, or 30000 ms since the last send,
                // raises REASON_CODE_WRITE_TIMEOUT; the tests for values above 0 skip this right
                // after connected() zeroes both times.
                if (((this.mPingOutStanding == 0) && (this.mLastReceivedTime > 0L) && (time - this.mLastReceivedTime >= 2 * keepAliveTime)) || ((this.mLastSentTime > 0L) && (time - this.mLastSentTime >= 2 * keepAliveTime))) {
                    Log.e("WebSocket", "Send ping interval timeout,throw exception and close current connection");
                    throw ExceptionHelper.createWebSocketException(WebSocketException.REASON_CODE_WRITE_TIMEOUT);
                }

                // A ping is due after 14900 ms without traffic in either direction; right after
                // connecting both times are 0, so the first check queues one.
                if ((this.mPingOutStanding == 0) && ((time - this.mLastReceivedTime >= keepAliveTime - 100) || (time - this.mLastSentTime >= keepAliveTime - 100))) {
                    // Each ping gets fresh content so its pong can be matched to its token, which
                    // carries the callback before the ping goes to the head of the flow queue and
                    // the sender is woken.
                    this.mPingMessage = new WebSocketPingMessage(generatePingContent());
                    token = new PingToken();
                    token.setCallback(callback);
                    this.mPingTokens.put(this.mPingMessage.getPingContent(), token);
                    this.mPendingFlows.insertElementAt(this.mPingMessage, 0);
                    // After queuing a ping, the next check comes one full keep-alive later.
                    maxInactiveTime = getKeepAlive();

                    notifyQueueLock();
                } else {
                    // Otherwise the next check is timed from the last send: a send 5000 ms ago
                    // gives 15000 - 5000 = 10000, and the result is never below 1.
                    maxInactiveTime = Math.max(1L, getKeepAlive() - (time - this.mLastSentTime));
                }

                this.mPingSender.schedule(maxInactiveTime);
            }
        }

        return token;
    }

    private String generatePingContent() {
        return String.valueOf(System.nanoTime());
    }

    /**
     * A ping counts as outstanding once the sender takes it for writing, not when it is queued.
     */
    public void notifySent(WebSocketWireMessage message) {
        // Any written message counts as activity for the heartbeat check.
        this.mLastSentTime = System.currentTimeMillis();
        if ((message instanceof WebSocketPingMessage)) {
            synchronized (this.mPingOutStandingLock) {
                this.mLastPingTime = System.currentTimeMillis();

                this.mPingOutStanding += 1;
            }
        }
    }

    /**
     * Zeroing both times makes the next heartbeat check queue a ping at once; the ping sender
     * starts after the flag is set.
     */
    public void connected() {
        this.mLastSentTime = 0L;
        this.mLastReceivedTime = 0L;
        this.mIsConnected = true;
        this.mPingSender.start();
    }

    /**
     * Queued pings and messages are discarded rather than sent, and the outstanding count starts
     * again from 0.
     */
    public void disconnect() {
        this.mIsConnected = false;

        this.mPendingFlows.clear();
        this.mPendingMessages.clear();

        synchronized (this.mPingOutStandingLock) {
            this.mPingOutStanding = 0;
        }
    }

    public void send(WebSocketWireMessage message, IWebSocketActionListener l) {
        // A ping passed here replaces the stored ping instead of entering a queue.
        if ((message instanceof WebSocketPingMessage)) {
            this.mPingMessage = ((WebSocketPingMessage) message);
        } else {
            synchronized (this.mQueueLock) {
                // Adding and notifying under the same lock wakes a get that is waiting for work.
                this.mPendingMessages.addElement(message);
                this.mQueueLock.notifyAll();
            }
        }
    }


    public WebSocketWireMessage get() {
        WebSocketWireMessage result = null;

        synchronized (this.mQueueLock) {
            while (result == null) {
                // Waits only when both queues are empty; an interrupt is ignored and the loop
                // checks again.
                if ((this.mPendingMessages.isEmpty()) && (this.mPendingFlows.isEmpty())) {
                    try {
                        this.mQueueLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }

                // Once disconnected, queued pings are still handed out, but with none left get
                // returns null instead of waiting; while connected, an empty wake-up loops back to
                // wait.
                if ((this.mIsConnected) || (!this.mPendingFlows.isEmpty())) {
                    if (!this.mPendingFlows.isEmpty())
                    {
                        // Pings are taken before any application message.
                        result = (WebSocketWireMessage) this.mPendingFlows.remove(0);
                    }
                    else if (!this.mPendingMessages.isEmpty())
                    {
                        result = (WebSocketWireMessage) this.mPendingMessages.remove(0);
                    }
                }
                else {
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * Stores the value unchanged; checkForHeartBeat treats it as milliseconds.
     */
    protected void setKeepAliveSecs(long keepAliveSecs) {
        this.mKeepAlive = keepAliveSecs;
    }

    protected long getKeepAlive() {
        return this.mKeepAlive;
    }

    /**
     * Drops both queues and the links to the callback and ClientCommands; ClientCommands discards
     * its reference right after this call.
     */
    public void close() {
        this.mPendingFlows.clear();
        this.mPendingMessages.clear();
        this.mPendingMessages = null;
        this.mPendingFlows = null;
        this.mCallback = null;
        this.mClientComms = null;


        this.mPingMessage = null;

        this.mLastSentTime = 0L;
        this.mLastReceivedTime = 0L;

        this.mPingTokens.clear();
    }
}
