package com.alibaba.sdk.android.ui.bus.handler.impl;

import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

/** Takes every request it is given and does nothing: the URL is not loaded. */
public class DummyAcceptAlltHandlerAction implements HandlerAction {

    public DummyAcceptAlltHandlerAction(HandlerInfo info) {
    }

    @Override
    public boolean execute(HandlerContext handlerContext) {
        return true;
    }
}
