/*
 * Holds one plug-in's settings as strings and converts them on read, falling back to the caller's
 * default. Each change made through setStringValue is passed to the registered listeners in
 * registration order.
 */
package com.alibaba.sdk.android.plugin.config;

import com.alibaba.sdk.android.config.PropertyChangeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** One plug-in's configuration values, read from the settings ("<plugin>.<key>=value"). */
public class PluginConfigurations {

    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

    public PluginConfigurations(Map<String, String> values) {
        // ConcurrentHashMap accepts no null keys or values, so a null in the given map throws
        // NullPointerException.
        this.values.putAll(values);
    }

    public String getStringValue(String key) {
        return values.get(key);
    }

    public String getStringValue(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public int getIntValue(String key, int defaultValue) {
        String value = values.get(key);
        try {
            // The value is trimmed first: " 42 " gives 42, while "4x" or "" gives defaultValue.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = values.get(key);
        // Only "true", in any case, gives true; any other present value, such as "yes", gives
        // false, not defaultValue.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Changes a value, as a configuration update does, and tells the listeners. */
    public void setStringValue(String key, String value) {
        // A null value removes the key, and previous is null when the key was absent. Listeners
        // run on the caller's thread, even when the value is unchanged.
        String previous = value == null ? values.remove(key) : values.put(key, value);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChanged(key, previous, value);
        }
    }

    public void registerPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }
}
