package com.alibaba.sdk.android.ui.bus.filter;

/** One step of a filter; implementations take the filter's ActionInfo in their constructor. */
public interface FilterAction {

    /** True when it changed the context's URL. */
    boolean execute(FilterContext filterContext);
}
