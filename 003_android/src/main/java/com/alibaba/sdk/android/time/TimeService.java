/*
 * Contract for supplying a current timestamp and for refreshing it.
 */
package com.alibaba.sdk.android.time;

public interface TimeService {
    long getCurrentTimestamp();

    long refreshTimestamp();
}
