/*
 * Static holder for the host services that OpenTradeLifecycleAdapter.start assigns. Each field
 * stays null until start runs.
 */
package com.alibaba.sdk.android.opentrade.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.ut.UserTrackerService;

public final class TradeServices {
    public static AppContext appContext;
    public static ExecutorService executorService;
    public static RpcService rpcService;
    public static UserTrackerService userTrackerService;
}
