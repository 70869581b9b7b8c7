/*
 * Holds the UI bus's filters and handlers in registration order. Filters sit in a
 * CopyOnWriteArrayList, so doFilters can iterate while others register without a
 * ConcurrentModificationException. Handlers are re-sorted into orderedHandlerInfos on every
 * registration, and that field is replaced with a new list each time, so a caller iterating the
 * previous list keeps a stable snapshot.
 */
package com.alibaba.sdk.android.ui.bus;

import com.alibaba.sdk.android.ui.bus.filter.FilterInfo;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The filters and handlers that the plug-ins give the UI bus (a service of the kernel). */
public class UIBusInfoRegistry {

    /**
     * Package-private because UIBus.doFilters reads it directly.
     */
    final List<FilterInfo> filterInfos = new CopyOnWriteArrayList<FilterInfo>();
    private final List<HandlerInfo> handlerInfos = new ArrayList<HandlerInfo>();
    private List<HandlerInfo> orderedHandlerInfos = new ArrayList<HandlerInfo>();

    public void registerFilterInfo(FilterInfo filterInfo) {
        filterInfos.add(filterInfo);
    }

    public synchronized void registerHandlerInfo(HandlerInfo handlerInfo) {
        handlerInfos.add(handlerInfo);
        // Rebuilds the whole order each time, because a new handler's before or after names can
        // move handlers that are already registered.
        orderedHandlerInfos = order(handlerInfos);
    }

    synchronized List<HandlerInfo> getOrderedHandlerInfos() {
        return orderedHandlerInfos;
    }

    /**
     * The handlers marked first, then the others, then those marked last, each in registration
     * order, except that a handler comes after the handlers it names as after and before those it
     * names as before.
     */
    static List<HandlerInfo> order(List<HandlerInfo> infos) {
        List<HandlerInfo> first = new ArrayList<HandlerInfo>();
        List<HandlerInfo> middle = new ArrayList<HandlerInfo>();
        List<HandlerInfo> last = new ArrayList<HandlerInfo>();
        for (HandlerInfo info : infos) {
            (Boolean.TRUE.equals(info.first) ? first : Boolean.TRUE.equals(info.last) ? last : middle).add(info);
        }
        List<HandlerInfo> result = new ArrayList<HandlerInfo>();
        for (List<HandlerInfo> group : new List[]{first, middle, last}) {
            List<HandlerInfo> ordered = new ArrayList<HandlerInfo>(group);
            // Passes repeat until one pass moves nothing, or until as many passes as the group has
            // handlers. This bound makes cyclic before/after names stop instead of looping
            // forever.
            for (int pass = 0, moved = 1; pass < ordered.size() && moved > 0; pass++) {
                moved = 0;
                for (HandlerInfo info : group) {
                    int at = ordered.indexOf(info);
                    // after is the last index of a handler this one must follow (-1 if none), and
                    // before is the first index of one it must precede (size if none). Only names
                    // within the same group are seen.
                    int after = -1;
                    int before = ordered.size();
                    for (int i = 0; i < ordered.size(); i++) {
                        if (contains(info.after, ordered.get(i).name)) {
                            after = Math.max(after, i);
                        }
                        if (contains(info.before, ordered.get(i).name)) {
                            before = Math.min(before, i);
                        }
                    }
                    // With [A,B,C] and A naming C as after: at=0 and after=2, so A is removed and
                    // reinserted at 2, giving [B,C,A]. With C naming A as before: at=2 and
                    // before=0, giving [C,A,B].
                    if (at < after || at > before) {
                        ordered.remove(at);
                        ordered.add(at < after ? after : before, info);
                        moved++;
                    }
                }
            }
            result.addAll(ordered);
        }
        return result;
    }

    /**
     * Null names means no constraint.
     */
    private static boolean contains(String[] names, String name) {
        if (names != null) {
            for (String n : names) {
                if (n.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
