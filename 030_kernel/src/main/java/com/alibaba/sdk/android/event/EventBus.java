/*
 * Keeps listeners by event name and hands each posted event to every listener registered under
 * that name. Each listener runs on the thread its getThreadModel picks: the UI thread or the
 * background pool of the kernel's ExecutorService, or else the posting thread itself. Registration
 * and posting may run on different threads.
 */
package com.alibaba.sdk.android.event;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.executor.ExecutorService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The kernel's event bus (a service of the kernel): listeners by event name. */
public class EventBus {

    public static final int UI_THREAD = 1;
    public static final int BACKGROUND_THREAD = 2;

    /**
     * The lists are copy-on-write, so postEvent iterates a snapshot, and a listener added during a
     * post misses that post.
     */
    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<String, List<EventListener>>();

    public static EventBus getDefault() {
        return AlibabaSDK.getService(EventBus.class);
    }

    public void registerEventListener(String[] names, EventListener listener) {
        for (String name : names) {
            List<EventListener> list;
            // Get-or-create runs under the lock so that two threads registering one name can't
            // each put a list and lose the other's listeners.
            synchronized (listeners) {
                list = listeners.get(name);
                if (list == null) {
                    list = new CopyOnWriteArrayList<EventListener>();
                    listeners.put(name, list);
                }
            }
            // There is no duplicate check, so a listener registered twice under a name is told
            // twice.
            list.add(listener);
        }
    }

    public void postEvent(final Event event) {
        List<EventListener> list = listeners.get(event.name);
        if (list == null) {
            return;
        }
        ExecutorService executor = AlibabaSDK.getService(ExecutorService.class);
        for (final EventListener listener : list) {
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event);
                }
            };
            if (listener.getThreadModel() == UI_THREAD) {
                executor.postUITask(call);
            } else if (listener.getThreadModel() == BACKGROUND_THREAD) {
                executor.postTask(call);
            } else {
                // This runs inline, so an exception thrown here reaches the poster and skips the
                // listeners after it.
                call.run();
            }
        }
    }
}
