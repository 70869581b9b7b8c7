/*
 * Checked failure thrown by a plug-in adapter's start, stop or syncStart.
 */
package com.alibaba.sdk.android.plugin;

public class PluginLifecycleException extends Exception {

    public PluginLifecycleException(String message) {
        super(message);
    }

    public PluginLifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
