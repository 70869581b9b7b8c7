/*
 * Sends keep-alive pings on AlarmManager alarms. init stores the command source and builds the
 * receiver. start registers that receiver for the PING_SENDER broadcast, creates the
 * PendingIntent, and arms the first alarm for the keep-alive interval. stop cancels the alarm and
 * unregisters the receiver. Each alarm fires AlarmReceiver, which holds a partial wake lock while
 * it asks the command source for a heartbeat. The lock is released when the ping ends or when no
 * ping is needed. The order must be init, then start, then schedule, since schedule uses the
 * PendingIntent that start creates.
 */
package com.alibaba.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketPingSender;
import com.alibaba.sdk.client.internal.ClientCommands;
import com.alibaba.sdk.client.internal.PingToken;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmPingSender implements WebSocketPingSender {
    static final String TAG = "AlarmPingSender";
    private ClientCommands mClientCommands;
    private BroadcastReceiver mAlarmReceiver;
    private AlarmPingSender mOtherPingSender; // 保存本类当前实例
    private WebSocketService mService;
    private PendingIntent mPendingIntent;
    /**
     * Volatile, so stop sees the value written by start even on another thread. It keeps stop from
     * unregistering a receiver that was never registered.
     */
    private volatile boolean mHasStarted = false;

    public AlarmPingSender(WebSocketService service) {
        if (service == null) {
            throw new IllegalArgumentException("Neither service nor client can be null.");
        }
        mService = service;
        mOtherPingSender = this;
    }

    @Override
    public void init(ClientCommands connectionManager) {
        mClientCommands = connectionManager;
        mAlarmReceiver = new AlarmReceiver();
    }

    @Override
    public void start() {
        mService.registerReceiver(mAlarmReceiver, new IntentFilter(WebSocketServiceConstants.PING_SENDER));
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for this action
        // each time. Later alarms set with it replace the earlier one instead of adding another.
        mPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(WebSocketServiceConstants.PING_SENDER), PendingIntent.FLAG_UPDATE_CURRENT);
        // 建立首个心跳计时器
        schedule(mClientCommands.getKeepAlive());
        mHasStarted = true;
    }

    @Override
    public void stop() {
        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        // A stop before start leaves mPendingIntent null, so there is no alarm to cancel.
        if (mPendingIntent != null) {
            alarmManager.cancel(mPendingIntent);
        }

        if (mHasStarted) {
            mHasStarted = false;
            mService.unregisterReceiver(mAlarmReceiver);
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // RTC_WAKEUP compares against wall-clock time, so the delay is added to currentTimeMillis.
        // For example, a 30000 ms delay at time T fires at T + 30000.
        long nextAlarmInMilliseconds = System.currentTimeMillis() + delayInMilliseconds;
        SimpleDateFormat timeDataFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Log.d(TAG, "Schedule next alarm at " + timeDataFormat.format(new Date(nextAlarmInMilliseconds)));

        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

        // set 方法设置闹钟，在预定的时间发出广播。
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, mPendingIntent);
    }

    /**
     * 心跳广播接收器，每次收到广播即获取一次心跳令牌，并在心跳期间持有唤醒锁。
     * <p>
     * 作为内部类，是为了方便使用所在类的成员变量。
     */
    final class AlarmReceiver extends BroadcastReceiver {
        /**
         * The wake lock is created on the first alarm and reused for every later one.
         */
        private PowerManager.WakeLock mWakeLock;

        @Override
        public void onReceive(Context context, Intent intent) {
            // 创建唤醒锁
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WebSocketServiceConstants.PING_WAKELOCK);
            }
            // 获取唤醒状态
            mWakeLock.acquire();

            // 检查是否需要发出心跳，如果需要心跳，就让心跳令牌去发出心跳，否则释放唤醒锁。
            // The lock is held, and the token carries its callback, before the ping can be sent:
            // its pong may come back before this call returns.
            PingToken pingToken = mClientCommands.checkForHeatBeat(new IWebSocketActionListener() {
                @Override
                public void onSuccess() {
                    // 释放唤醒状态
                    if (mWakeLock != null & mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                }

                @Override
                public void onFailure(Throwable cause) {
                    // 释放唤醒状态
                    if (mWakeLock != null && mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    cause.printStackTrace();
                }
            });
            // A null token means no heartbeat was started, so no callback will release the lock.
            // It is released here instead.
            if (pingToken == null) {
                mWakeLock.release();
            }
        }
    }

}
