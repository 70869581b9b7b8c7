package com.alibaba.sdk.android.ui.bus.filter;

import com.alibaba.sdk.android.ui.bus.MatchInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A filter of the UI bus: the URLs and scenarios it takes and the actions it runs on them, in order. */
public class FilterInfo {

    public String name;
    public final List<MatchInfo> matchInfos = new ArrayList<MatchInfo>();
    public int[] scenarios;
    public final List<ActionInfo> actionInfos = new ArrayList<ActionInfo>();

    /** One action: its name, its type (a FilterAction class, or "updateParameter") and its parameters. */
    public static class ActionInfo {

        public String name;
        public String actionType;
        public Map<String, Object> parameters;
        private FilterAction action;

        /** The action, made once: UpdateParameterFilterAction for "updateParameter", else the named class. */
        public synchronized FilterAction getAction() throws Exception {
            if (action == null) {
                action = "updateParameter".equals(actionType) ? new UpdateParameterFilterAction(this)
                        : (FilterAction) Class.forName(actionType).getConstructor(ActionInfo.class).newInstance(this);
            }
            return action;
        }
    }
}
