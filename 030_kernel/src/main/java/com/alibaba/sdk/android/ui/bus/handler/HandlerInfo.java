package com.alibaba.sdk.android.ui.bus.handler;

import com.alibaba.sdk.android.ui.bus.MatchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler of the UI bus: the URLs and scenarios it takes (no scenarios: all), its action class,
 * whether it runs on the UI thread, and its place among the others.
 */
public class HandlerInfo {

    public String name;
    public final List<MatchInfo> matchInfos = new ArrayList<MatchInfo>();
    public int[] scenarios;
    public String handlerAction;
    public boolean uiThread;
    public Boolean first;
    public String[] before;
    public String[] after;
    public Boolean last;
    HandlerAction action;

    /** The action, made once from its class with this info. */
    public synchronized HandlerAction getAction() throws Exception {
        if (action == null) {
            action = (HandlerAction) Class.forName(handlerAction).getConstructor(HandlerInfo.class).newInstance(this);
        }
        return action;
    }
}
