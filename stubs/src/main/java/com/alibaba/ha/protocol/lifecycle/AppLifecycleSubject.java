/*
 * Stand-in for the vendor HA SDK's app lifecycle subject. It follows the activities of the running
 * application (registered on it when first asked for): getActiveActivityCount is the number of
 * started activities not yet stopped, getTotalActivityCount the number of activity starts so far.
 * Each start is told to the observers as onForeground, and the stop that leaves no started activity
 * as onBackground.
 */
package com.alibaba.ha.protocol.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLifecycleSubject implements Application.ActivityLifecycleCallbacks {

    private static AppLifecycleSubject instance;
    private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<LifecycleObserver>();
    private int activeActivityCount;
    private int totalActivityCount;

    public static synchronized AppLifecycleSubject getInstance() {
        if (instance == null) {
            instance = new AppLifecycleSubject();
            try {
                Application application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                application.registerActivityLifecycleCallbacks(instance);
            } catch (Exception e) {
                // no running application: nothing to follow
            }
        }
        return instance;
    }

    public void addObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    public int getActiveActivityCount() {
        return activeActivityCount;
    }

    public int getTotalActivityCount() {
        return totalActivityCount;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeActivityCount++;
        totalActivityCount++;
        for (LifecycleObserver observer : observers) {
            observer.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--activeActivityCount == 0) {
            for (LifecycleObserver observer : observers) {
                observer.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
