/*
 * Keeps an offset between the device clock and the server clock and uses it to build and check
 * expiration times. init starts, at most once, a single-thread scheduler that fetches the server
 * time right away and then every 1800 seconds. Each successful fetch replaces diffTimeMills. Until
 * the first success the offset stays 0, so times follow the device clock.
 */
package com.alibaba.sdk.android.media.core;

import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetworkResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class ServerTimeFactory {

    /**
     * Client time diff server time
     */
    private static long diffTimeMills = 0;
    private static long clientTimeMills;
    private static long serverTimeMills;


    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. SyncTimePeriod divides this by 1000 to
     * get 1800, which matches the TimeUnit.SECONDS schedule.
     */
    private static final long ExpirationTIME = 30 * 60 * 1000;
    private static final long SyncTimePeriod = ExpirationTIME/1000;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    static void init() {
        // periodic sync is started only once
        if (initialized.compareAndSet(false, true)) {
            periodSyncServerTime();
        }
    }

    /**
     * Returns the server-adjusted current time plus power half-hours; a negative power counts as
     * 0. For example, with a diff of 5000 ms and power 2, the result is now + 5000 + 3,600,000.
     */
    static long getExpiration(int power) {
        if (power < 0) {
            power = 0;
        }
        return System.currentTimeMillis() + diffTimeMills + (ExpirationTIME * power);
    }

    static boolean checkExpire(long expireTime) {
        long currentTime = System.currentTimeMillis() + diffTimeMills;
        long leftTime = expireTime - currentTime;
        // A time counts as expired once less than 1,800,000 / 30 = 60,000 ms (one minute) remains,
        // or when it has already passed.
        return leftTime < (ExpirationTIME / 30);
    }

    private static void periodSyncServerTime() {
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        SyncTimeTask syncTimeTask = new SyncTimeTask();
        executorService.scheduleWithFixedDelay(syncTimeTask, 0, SyncTimePeriod, TimeUnit.SECONDS);
    }

    private static class SyncTimeTask implements Runnable {

        private static final String SYNC_TIME = "/api/common/time";
        private static final String KEY_TIME = "time";

        @Override
        public void run() {
            try {
                String url = Config.UPLOAD_HOST + SYNC_TIME;
                NetworkResponse response = HttpUtils.get(url, null);
                if (response != null) {
                    String responseStr = response.getStrBody();
                    long serverTime = parseTimeFromJsonStr(responseStr);
                    // The offset changes only when the response is OK and holds a positive time
                    // field. A missing field, bad JSON or a non-OK status keeps the old offset.
                    if (response.isOk() && serverTime > 0) {
                        clientTimeMills = System.currentTimeMillis();
                        serverTimeMills = serverTime;
                        diffTimeMills = serverTimeMills - clientTimeMills;
                    }
                }
            } catch (Throwable e) {
                MediaLog.printStack(e);
            }
        }

        private long parseTimeFromJsonStr(String jsonStr) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                return jsonObj.optLong(KEY_TIME);
            } catch (JSONException e) {
                MediaLog.printStack(e);
            }
            return 0;
        }
    }

}
