package com.alibaba.sdk.android.ui.bus.handler;

/** What a handler does; implementations take their HandlerInfo in their constructor. */
public interface HandlerAction {

    /** True when it handled the request, so that no later handler runs. */
    boolean execute(HandlerContext handlerContext);
}
