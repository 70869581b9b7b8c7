/*
 * Fills in one HandlerInfo step by step. newHandlerInfo sets its name, and each setter and
 * addMatchInfo writes straight into it. getHandlerInfo returns that same object, so later builder
 * calls still change it.
 */
package com.alibaba.sdk.android.ui.bus.handler;

import com.alibaba.sdk.android.ui.bus.MatchInfo;

public class HandlerInfoBuilder {

    private final HandlerInfo handlerInfo = new HandlerInfo();

    public static HandlerInfoBuilder newHandlerInfo(String name) {
        HandlerInfoBuilder builder = new HandlerInfoBuilder();
        builder.handlerInfo.name = name;
        return builder;
    }

    public void addMatchInfo(String name, String type, String[] schemes, String[] values) {
        // Each call appends, so match infos keep their call order and duplicates stay.
        handlerInfo.matchInfos.add(new MatchInfo(name, type, schemes, values));
    }

    public void setHandlerAction(String className) {
        handlerInfo.handlerAction = className;
    }

    public void setUIThread(boolean uiThread) {
        handlerInfo.uiThread = uiThread;
    }

    public void setHanlderScenarios(int[] scenarios) {
        handlerInfo.scenarios = scenarios;
    }

    /** first: before all others; before/after: the names of the handlers it comes before/after; last: after all others. */
    public void setHandlerOrder(Boolean first, String[] before, String[] after, Boolean last) {
        // Nulls are stored as given, and the Boolean fields stay null until this is called.
        handlerInfo.first = first;
        handlerInfo.before = before;
        handlerInfo.after = after;
        handlerInfo.last = last;
    }

    public HandlerInfo getHandlerInfo() {
        return handlerInfo;
    }
}
