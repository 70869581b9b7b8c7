package com.alibaba.sdk.android.ui.bus;

import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.ui.bus.filter.FilterContext;
import com.alibaba.sdk.android.ui.bus.filter.FilterInfo;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The UI bus: runs the registered filters over a request's URL and hands the request to the
 * first handler that takes it, over the registry that the kernel registers.
 */
public class UIBus {

    private static final String TAG = "UIBus";
    private static final UIBus DEFAULT = new UIBus();

    public static UIBus getDefault() {
        return DEFAULT;
    }

    private static UIBusInfoRegistry registry() {
        return AlibabaSDK.getService(UIBusInfoRegistry.class);
    }

    /** The request's URL after every filter that takes it in its scenario, in registration order. */
    public String doFilters(UIBusRequest request) {
        FilterContext filterContext = new FilterContext(request, request.url);
        for (FilterInfo filterInfo : registry().filterInfos) {
            if (!MatchInfo.inScenarios(filterInfo.scenarios, request.scenario)
                    || !MatchInfo.anyMatches(filterInfo.matchInfos, filterContext.getUri())) {
                continue;
            }
            for (FilterInfo.ActionInfo actionInfo : filterInfo.actionInfos) {
                try {
                    actionInfo.getAction().execute(filterContext);
                } catch (Exception e) {
                    AliSDKLogger.e(TAG, "filter " + filterInfo.name + "/" + actionInfo.name + " failed", e);
                }
            }
        }
        return filterContext.getUri();
    }

    /**
     * Hands the request to the handlers that take its URL in its scenario: the preferred ones
     * first, in the request's order, then the others in their registered order, until one handles
     * it. A handler marked for the UI thread, called from another thread, is posted there and
     * counts as handling the request.
     */
    public boolean execute(UIBusRequest request) {
        List<HandlerInfo> candidates = new ArrayList<HandlerInfo>();
        for (HandlerInfo info : registry().getOrderedHandlerInfos()) {
            if (MatchInfo.inScenarios(info.scenarios, request.scenario) && MatchInfo.anyMatches(info.matchInfos, request.url)) {
                candidates.add(info);
            }
        }
        if (request.preferredHandlers != null) {
            for (int i = request.preferredHandlers.length - 1; i >= 0; i--) {
                for (HandlerInfo info : new ArrayList<HandlerInfo>(candidates)) {
                    if (info.name.equals(request.preferredHandlers[i])) {
                        candidates.remove(info);
                        candidates.add(0, info);
                    }
                }
            }
        }
        final HandlerContext handlerContext = new HandlerContext(request);
        for (HandlerInfo info : candidates) {
            try {
                final HandlerAction action = info.getAction();
                if (info.uiThread && Looper.myLooper() != Looper.getMainLooper()) {
                    AlibabaSDK.getService(ExecutorService.class).postUITask(new Runnable() {
                        @Override
                        public void run() {
                            action.execute(handlerContext);
                        }
                    });
                    return true;
                }
                if (action.execute(handlerContext)) {
                    AliSDKLogger.d(TAG, "handled by " + info.name + ": " + request.url);
                    return true;
                }
            } catch (Exception e) {
                AliSDKLogger.e(TAG, "handler " + info.name + " failed", e);
            }
        }
        return false;
    }
}
