/*
 * Holds the app's identity, fixed at construction, and a list of service entries that register,
 * lookup and unregister all work on. Each registration becomes an Entry that is both the stored
 * record and the handle returned to the caller, so unregistering removes exactly that entry. The
 * copy-on-write list lets lookups iterate a snapshot while other threads register or unregister,
 * without locking.
 */
package com.alibaba.sdk.android.app;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the kernel gives every plug-in: the Android context, the app's identity and the service
 * registry. Services are found by interface, and optionally by the properties they were
 * registered with; the first match in registration order wins.
 */
public class AppContext {

    private final Context androidContext;
    private final String appKey;
    private final Environment environment;
    private final String userTrackerId;
    private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();

    public AppContext(Context androidContext, String appKey, Environment environment, String userTrackerId) {
        this.androidContext = androidContext;
        this.appKey = appKey;
        this.environment = environment;
        this.userTrackerId = userTrackerId;
    }

    private final class Entry implements ServiceRegistration {
        final Class<?>[] types;
        final Object service;
        final Map<String, String> properties;

        Entry(Class<?>[] types, Object service, Map<String, String> properties) {
            this.types = types;
            this.service = service;
            // Null properties become an empty map so that matches can look keys up without a null
            // check.
            this.properties = properties == null ? Collections.<String, String>emptyMap() : properties;
        }

        /**
         * Types are compared by identity, so a service is found only under a class listed at
         * registration, not under a supertype of one.
         */
        boolean matches(Class<?> type, Map<String, String> filter) {
            boolean typed = false;
            for (Class<?> t : types) {
                typed |= t == type;
            }
            if (!typed) {
                return false;
            }
            if (filter != null) {
                for (Map.Entry<String, String> f : filter.entrySet()) {
                    // A null filter value requires the property to be absent, and any other value
                    // must equal it; e.g. the filter {env=test} matches the properties {env=test,
                    // x=y} but not an empty map.
                    if (f.getValue() == null ? properties.get(f.getKey()) != null
                            : !f.getValue().equals(properties.get(f.getKey()))) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void unregister() {
            // Removes this entry by identity; calling it a second time changes nothing.
            entries.remove(this);
        }
    }

    public ServiceRegistration registerService(Class<?>[] types, Object service, Map<String, String> properties) {
        Entry entry = new Entry(types, service, properties);
        // Appended, so earlier registrations for the same type keep winning in getService.
        entries.add(entry);
        for (Class<?> type : types) {
            Log.i("AlibabaSDK", "service registered: " + type.getName() + " -> " + service.getClass().getName()
                    + (properties == null || properties.isEmpty() ? "" : " " + properties));
        }
        return entry;
    }

    public void unregisterService(ServiceRegistration registration) {
        if (registration != null) {
            registration.unregister();
        }
    }

    public <T> T getService(Class<T> type) {
        return getService(type, null);
    }

    /** The first service registered for type whose properties hold every pair of filter. */
    public <T> T getService(Class<T> type, Map<String, String> filter) {
        for (Entry entry : entries) {
            if (entry.matches(type, filter)) {
                // type.cast throws ClassCastException if the registered object is not of that
                // type.
                return type.cast(entry.service);
            }
        }
        return null;
    }

    /** Every service registered for type, in registration order. */
    public <T> List<T> getServices(Class<T> type) {
        List<T> services = new ArrayList<T>();
        for (Entry entry : entries) {
            // No filter here, so services registered with properties are included too.
            if (entry.matches(type, null)) {
                services.add(type.cast(entry.service));
            }
        }
        return services;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getUserTrackerId() {
        return userTrackerId;
    }
}
