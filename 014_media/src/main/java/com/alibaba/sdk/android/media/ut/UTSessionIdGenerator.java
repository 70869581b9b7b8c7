/*
 * Builds session IDs by joining the device UTDID, a random int, the start time and a running
 * counter. initialize loads the first three once, on a background thread, and generateSessionId
 * reads them. Any call made before that thread has set random returns null.
 */
package com.alibaba.sdk.android.media.ut;

import android.content.Context;
import android.util.Log;

import com.ut.device.UTDevice;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UTDID + random_int + start_time + sequence
 * One UT session ID ( sid ) should be unique, calculate method as follows:
 * ( UTDID ) + '-' + ( random.nextInt ) + ( start_time ) + '-' + ( sequence )
 *
 */
final class UTSessionIdGenerator {

    /**
     * These are written once by the loader thread and read by generateSessionId on other threads;
     * volatile makes those writes visible without a shared lock.
     */
    private static volatile String utdid;
    private static volatile Random random;
    private static volatile long startTime;
    /**
     * Only the synchronized generateSessionId increments this, so each call gets a distinct number
     * starting at 1 in each process.
     */
    private static volatile long sequence = 0L;
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Loads the UTDID, random source and start time on a background thread.
     * @param context
     */
    static void initialize(final Context context) {
        // Only the first caller starts the loader thread; later calls do nothing, even when they
        // pass another context.
        if (initialized.compareAndSet(false, true)) {
            Thread initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If this throws, startTime stays 0 and random stays null, so every later
                        // ID request ends in the catch below and returns null.
                        utdid = UTDevice.getUtdid(context);
                        startTime = System.currentTimeMillis();
                        random = new Random();
                    } catch (Throwable e) {
                        if (UTAgent.enableLog) {
                            Log.i("UTSessionID", "UTDevice get UTDID exception." + e.toString());
                        }
                    }
                }
            });
            initThread.start();
        }
    }

    static synchronized String generateSessionId() {
        try {
            sequence++;
            Random rnd = random;

            StringBuilder buff = new StringBuilder();
            // There is no separator between the random int and the start time: with utdid "abc",
            // nextInt 7, startTime 1000 and sequence 2, the result is "abc-71000-2".
            buff.append(utdid)
                    .append('-')
                    .append(rnd.nextInt())
                    .append(startTime)
                    .append('-')
                    .append(sequence);
            return buff.toString();
        } catch (Throwable e) {
            if (UTAgent.enableLog) {
                Log.i("UTSessionID", "UTSessionID get sid exception." + e.toString());
            }
            return null;
        }
    }

}
