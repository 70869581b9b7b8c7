/*
 * Runs a worker thread that takes inbound wire messages from a bounded queue and hands each one to
 * the registered WebSocketCallback according to its concrete type. Producers call messageArrived.
 * It waits in 200 ms steps while the queue is full, then appends the message and wakes the worker.
 * After every pass, the worker wakes any producers that are waiting. start and stop run under a
 * lifecycle lock and create or join the worker. connectionLost goes straight to the callback on
 * the caller's thread.
 */
package com.alibaba.sdk.client.internal;

import android.util.Log;

import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.wire.WebSocketFileMessage;
import com.alibaba.sdk.client.wire.WebSocketPayLoadMessage;
import com.alibaba.sdk.client.wire.WebSocketStringMessage;
import com.alibaba.sdk.client.wire.WebSocketWireMessage;

import java.util.Vector;

public class CommandsCallback implements Runnable{

    /**
     * Cap on mMessageQueue that messageArrived waits on, and also the initial capacity of both
     * vectors.
     */
    private static final int INBOUND_QUEUE_SIZE = 10;
    private ClientCommands mClientComms;

    private WebSocketCallback mCallback;

    /**
     * The worker always removes index 0, so messages are delivered in arrival order.
     */
    private Vector mMessageQueue;
    private Vector mCompleteQueue;

    private ClientState mClientState;

    private boolean mRunning = false;

    private Thread mCallbackThread;

    /**
     * mWorkAvailable wakes the worker when a message is queued or on stop; mSpaceAvailable wakes
     * producers waiting on a full queue; mLifeCycle serializes start and stop.
     */
    private Object mWorkAvailable = new Object();
    private Object mSpaceAvailable = new Object();
    private Object mLifeCycle = new Object();


    public CommandsCallback(ClientCommands clientComms){
        mClientComms = clientComms;
        mMessageQueue = new Vector(INBOUND_QUEUE_SIZE);
        mCompleteQueue = new Vector(INBOUND_QUEUE_SIZE);
    }
    /**
     * Does nothing if already running. Otherwise it empties both queues, which drops anything left
     * from an earlier run, and starts a new worker under the given name.
     */
    public void start(String threadName){
        synchronized (mLifeCycle){
            if(!mRunning){
                mMessageQueue.clear();
                mCompleteQueue.clear();
                mRunning = true;
                mCallbackThread = new Thread(this,threadName);
                mCallbackThread.start();
            }
        }
    }

    public void stop(){
        synchronized (mLifeCycle){
            if(mRunning){
                mRunning = false;

                // If stop is called from the worker itself, joining would wait on its own thread
                // forever, so it only clears the flag and the loop exits after the current pass.
                if(!Thread.currentThread().equals(mCallbackThread)){
                    try{
                        synchronized (mWorkAvailable){
                            // Notifying under the monitor makes a worker blocked in wait recheck
                            // mRunning, so the join below can return.
                            mWorkAvailable.notifyAll();
                        }

                        mCallbackThread.join();

                    }catch (InterruptedException e){
                        joinAfterInterrupt(mCallbackThread);
                    }
                }

                mCallbackThread = null;
            }
        }
    }

    /**
     * After an interrupted join: keeps waiting until the thread has left, so no second worker can
     * run beside it, then restores the caller's interrupt status.
     */
    static void joinAfterInterrupt(Thread thread){
        // Interrupts during these joins are swallowed; the single re-interrupt afterwards restores
        // the status that the caller's first catch consumed.
        boolean joined = false;
        while(!joined){
            try{
                thread.join();
                joined = true;
            }catch (InterruptedException again){
            }
        }
        Thread.currentThread().interrupt();
    }

    public void setClientState(ClientState clientState) {
        this.mClientState = clientState;
    }

    public void setCallback(WebSocketCallback callback) {
        this.mCallback = callback;
    }


    /**
     * Messages are dropped when no callback is set. Example: with ten messages queued, a producer
     * waits in 200 ms steps until the worker removes one. If stop clears mRunning first, the
     * producer appends regardless of the queue size.
     */
    public void messageArrived(WebSocketWireMessage message){
        if(mCallback != null){
            //Either queue this message or block until there is space in the queue
            synchronized (mSpaceAvailable ){
                while(mRunning && mMessageQueue.size() >= INBOUND_QUEUE_SIZE){
                    try{
                        // The timed wait means a missed notify or a stop delays the recheck by at
                        // most 200 ms; interrupts are ignored and the loop repeats.
                        mSpaceAvailable.wait(200);
                    }catch (InterruptedException e){

                    }
                }
            }
            mMessageQueue.addElement(message);
            synchronized (mWorkAvailable){
                mWorkAvailable.notifyAll();
            }
        }
    }


    /**
     * No report is made when the callback or the cause is null, and any exception the callback
     * throws is printed rather than propagated.
     */
    public void connectionLost(Throwable cause) {
        try{
            if(mCallback != null && cause != null){
                Log.d("WebSocket", "CommandsCallback connectionLost");
                mCallback.connectionLost(cause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (mRunning){
            try{
                try{
                    synchronized (mWorkAvailable){
                        if(mRunning && mMessageQueue.isEmpty() && mCompleteQueue.isEmpty()){
                            // A single if rather than a loop: a spurious wakeup only causes an
                            // empty pass before the loop returns here.
                            mWorkAvailable.wait();
                        }
                    }
                }catch (InterruptedException e){
                }

                if(mRunning){
                    synchronized (mCompleteQueue){
                        if(!mCompleteQueue.isEmpty()){
                        }
                    }
                }
                WebSocketWireMessage message = null;
                // Vector synchronizes its methods on itself, so locking mMessageQueue makes
                // reading and removing the head atomic with respect to addElement.
                synchronized (mMessageQueue){
                    if(!mMessageQueue.isEmpty()){
                        message = (WebSocketWireMessage) mMessageQueue.elementAt(0);
                        mMessageQueue.removeElementAt(0);
                    }
                }
                if(message != null){
                    handleMessage(message);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }finally {
                // This runs after every pass, including empty ones, so producers waiting on a full
                // queue recheck its size.
                synchronized (mSpaceAvailable){
                    mSpaceAvailable.notifyAll();
                }
            }
        }
    }


    /**
     * A WebSocketPingMessage or a plain WebSocketWireMessage reaches the final branch and is only
     * logged.
     */
    private void handleMessage(WebSocketWireMessage message) {

        if(mCallback != null){
            if(message instanceof WebSocketStringMessage){
                mCallback.stringMessageArrived((WebSocketStringMessage)message);
            }else if(message instanceof WebSocketPayLoadMessage){
                mCallback.payLoadMessageArrived((WebSocketPayLoadMessage)message);
            }else if(message instanceof WebSocketFileMessage){
                mCallback.fileMessageArrived((WebSocketFileMessage)message);
            }else{

                Log.e("ContentValues", "Received unrecognized message");
            }
        }
    }
}
