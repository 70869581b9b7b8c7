/*
 * Stand-in for the vendor HA SDK's app lifecycle observer (see AppLifecycleSubject).
 */
package com.alibaba.ha.protocol.lifecycle;

import android.app.Activity;

public interface LifecycleObserver {

    /** An activity was started; the subject's counts already include it. */
    void onForeground(Activity activity);

    /** The last started activity was stopped: the app went to the background. */
    void onBackground(Activity activity);
}
