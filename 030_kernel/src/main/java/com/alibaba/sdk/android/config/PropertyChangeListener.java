/*
 * Told of each change to a PluginConfigurations value; null marks an absent value.
 */
package com.alibaba.sdk.android.config;

public interface PropertyChangeListener {

    void propertyChanged(String key, String previousValue, String newValue);
}
