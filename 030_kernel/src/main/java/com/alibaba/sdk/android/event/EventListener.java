package com.alibaba.sdk.android.event;

public interface EventListener {

    void onEvent(Event event);

    /** Where onEvent runs: EventBus.UI_THREAD, EventBus.BACKGROUND_THREAD, else the posting thread. */
    int getThreadModel();
}
