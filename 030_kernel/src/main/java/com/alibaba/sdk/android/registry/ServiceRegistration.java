package com.alibaba.sdk.android.registry;

/** A service's place in the registry; unregister takes it out. */
public interface ServiceRegistration {

    void unregister();
}
