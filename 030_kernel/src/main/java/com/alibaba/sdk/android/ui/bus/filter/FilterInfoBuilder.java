/*
 * Builds one FilterInfo step by step. newFilterInfo names it, addMatchInfo adds URLs it takes, and
 * addFilterAction appends actions in the order they will run. getFilterInfo returns the same live
 * object, so later builder calls still change it.
 */
package com.alibaba.sdk.android.ui.bus.filter;

import com.alibaba.sdk.android.ui.bus.MatchInfo;

import java.util.Map;

public class FilterInfoBuilder {

    private final FilterInfo filterInfo = new FilterInfo();

    public static FilterInfoBuilder newFilterInfo(String name) {
        FilterInfoBuilder builder = new FilterInfoBuilder();
        builder.filterInfo.name = name;
        return builder;
    }

    public void addMatchInfo(String name, String type, String[] schemes, String[] values) {
        filterInfo.matchInfos.add(new MatchInfo(name, type, schemes, values));
    }

    /**
     * Leaving scenarios null, the default, lets the filter apply in every scenario.
     */
    public void setFilterScenarios(int[] scenarios) {
        filterInfo.scenarios = scenarios;
    }

    public void addFilterAction(String name, String actionType, Map<String, Object> parameters) {
        FilterInfo.ActionInfo actionInfo = new FilterInfo.ActionInfo();
        actionInfo.name = name;
        actionInfo.actionType = actionType;
        // The parameters map is kept as given and read when the action first runs; for
        // "updateParameter" it must hold "key" and "value".
        actionInfo.parameters = parameters;
        filterInfo.actionInfos.add(actionInfo);
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }
}
