package com.alibaba.sdk.android.event;

/** Something that happened in the SDK, told to the listeners registered for its name. */
public class Event {

    public final String name;

    public Event(String name) {
        this.name = name;
    }
}
