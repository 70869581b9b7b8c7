/*
 * Builds trace ids by joining a random prefix chosen once when the class loads, the current
 * wall-clock millis, a rotating sequence number and five fresh random characters.
 */
package com.alibaba.sdk.android.networkmonitor.utils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class TraceIdGenerator {
    private static String prefix;
    private static AtomicInteger counter = new AtomicInteger(1000);

    static {
        prefix = randomString(8);
    }

    private static String randomString(int size) {
        final String sources = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            char randomChar = sources.charAt(random.nextInt(sources.length()));
            sb.append(randomChar);
        }
        return sb.toString();
    }

    private static String buildId(String prefix, long timestamp, int incResult) {
        StringBuilder id = new StringBuilder(32);
        id.append(prefix)
                .append(timestamp)
                .append(incResult)
                .append(randomString(5));
        return id.toString();
    }

    public static String generate() {
        return buildId(prefix, System.currentTimeMillis(), nextSequence());
    }

    private static int nextSequence() {
        int cur;
        int next;
        do {
            cur = counter.get();
            // The returned value is next, so the first call yields 1001, 9000 is followed by 9001,
            // and 9001 wraps to 1000, keeping four digits. The compare-and-set loop retries when
            // another thread changed the counter in between.
            next = cur > 9000 ? 1000 : cur + 1;
        } while (!counter.compareAndSet(cur, next));

        return next;
    }

}
