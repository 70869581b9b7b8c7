package com.alibaba.sdk.android.networkmonitor.metrics;

/**
 * An app foreground/background switch seen while a call was in flight; the id names the
 * direction ("background2forground" or "forground2background").
 */
public class LifecycleEvent extends Event {

    public LifecycleEvent(String eventType, long timestamp) {
        super(eventType, timestamp);
    }
}
