/*
 * Holds in-flight network monitor records in a concurrent map keyed by request key, and the
 * reporter base class stores, looks up and removes them through it. Registering with the monitor
 * manager at construction routes app lifecycle transitions here. Each transition is posted to the
 * shared background handler and then appended to every record still held. cleanUp evicts stale
 * records and hands them to reportRecord.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.os.SystemClock;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManager;
import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManagerImpl;
import com.alibaba.sdk.android.networkmonitor.NetworkMonitorRecord;
import com.alibaba.sdk.android.networkmonitor.metrics.LifecycleEvent;
import com.alibaba.sdk.android.networkmonitor.utils.BizHandler;
import com.alibaba.sdk.android.networkmonitor.utils.ForegroundListener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps network monitor records keyed by {@code C}.
 * Records whose last timestamp is older than five minutes are removed and passed to
 * {@code reportRecord}. Application foreground/background transitions are added as events
 * to every record still held.
 *
 * @param <C> type of the key identifying a monitored request
 */
public abstract class LifecycleMonitorCache<C> extends NetworkEventReporter<C> implements ForegroundListener {
    /**
     * Concurrent map, so events appended on the handler thread can iterate it while other threads
     * store, remove or evict entries.
     */
    private ConcurrentHashMap<C, NetworkMonitorRecord> entries = null;

    public LifecycleMonitorCache() {
        entries = new ConcurrentHashMap<C, NetworkMonitorRecord>();
        NetworkMonitorManagerImpl nmm = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        // Registers this instance as a lifecycle listener as soon as it is constructed, so
        // transitions reach it while the manager holds it.
        nmm.addLifecycleListener(this);
    }

    private void dispatchEvent(LifecycleEvent event) {
        for (Map.Entry<C, NetworkMonitorRecord> entry : entries.entrySet()) {
            NetworkMonitorRecord record = entry.getValue();
            record.addEvent(event);
        }
    }

    @Override
    protected void cleanUp() {
        long now = SystemClock.elapsedRealtime();
        // The cutoff is 300000 ms before now on the elapsedRealtime clock, so record timestamps
        // must come from that clock. With now = 400000 the cutoff is 100000: a record last stamped
        // 99999 is evicted and reported, and one stamped 100000 stays.
        long earliestTimeValid = now - 1000 * 60 * 5;
        Iterator<Map.Entry<C, NetworkMonitorRecord>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            NetworkMonitorRecord record = it.next().getValue();
            if (record == null) {
                it.remove();
                continue;
            }
            if (record.getLastTimestamp() < earliestTimeValid) {
                it.remove();
                // Removal happens before reporting, so getRecord no longer finds a reported
                // record.
                reportRecord(record);
            }
        }
    }

    @Override
    public NetworkMonitorRecord getRecord(C key) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return entries.get(key);
    }

    @Override
    protected void storeRecord(C key, NetworkMonitorRecord entry) {
        entries.put(key, entry);
    }

    @Override
    protected NetworkMonitorRecord removeRecord(C key) {
        return entries.remove(key);
    }

    @Override
    public void onForeground(final long timestamp) {
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                LifecycleEvent event = new LifecycleEvent("background2forground", timestamp);
                dispatchEvent(event);
            }
        });
    }

    @Override
    public void onBackground(final long timestamp) {
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                LifecycleEvent event = new LifecycleEvent("forground2background", timestamp);
                dispatchEvent(event);
            }
        });
    }
}
