/*
 * Sends a taoke trace record for an item to the sdktaoketrace RPC service, either synchronously
 * through requestTaokeTrace or on a background task through traceTaokeAsync. The request carries
 * the item id, the pid, subPid and unionId from TaokeParams, and the app key and client tag from
 * TradeConfig. Those TradeConfig fields must therefore be populated before either call. The reply
 * JSON is turned into a Result<String>, and the async path logs any code other than 2 as a trace
 * failure.
 */
package com.alibaba.sdk.android.trade.impl;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.task.AbsAsyncTask;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.JSONUtils;
import com.alibaba.sdk.android.util.TaeSdkLog;

import java.util.HashMap;
import java.util.Map;

public class TaokeTraceManager {
    static final String LOG_TAG = TaokeTraceManager.class.getSimpleName();

    /**
     * Lazy-holder singleton: the instance is created when getInstance first touches this class,
     * and class initialization makes that thread-safe.
     */
    private static final class InstanceHolder {
        private static final TaokeTraceManager instance = new TaokeTraceManager();
    }

    public static TaokeTraceManager getInstance() {
        return InstanceHolder.instance;
    }

    private TaokeTraceManager() {
    }

    public final void traceTaokeAsync(final Long itemId, final String itemUrl, final TaokeParams taokeParams) {
        final FailureCallback failureCallback = null;
        new AbsAsyncTask<Void, Void, Void>() {
            @Override
            protected final void doFinally() {
            }

            @Override
            protected final Void asyncExecute(Void... arguments) {
                Result<String> result = TaokeTraceManager.requestTaokeTrace(itemId, taokeParams);
                if (result == null) {
                    // No taoke params, so no trace was sent.
                    return null;
                }
                // Code 2 is treated as success; any other code is logged with its message and
                // reported as TAOKE_TRACE_FAIL.
                if (result.code != 2) {
                    TaeSdkLog.e(TaokeTraceManager.LOG_TAG, "code: " + result.code + " msg: " + result.message);
                    CommonUtils.onFailure(failureCallback, ResultCode.TAOKE_TRACE_FAIL);
                }
                return null;
            }

            @Override
            protected final void doWhenException(Throwable throwable) {
                TaeSdkLog.printStackTraceAndMore(throwable);
                CommonUtils.onFailure(failureCallback, ResultCode.SYSTEM_EXCEPTION);
            }
        }.execute(new Void[0]);
    }

    public static Result<String> requestTaokeTrace(Long itemId, TaokeParams taokeParams) {
        // Null params mean no trace: the method returns null without any RPC, which the async
        // caller treats as nothing to report.
        if (taokeParams == null) {
            return null;
        }
        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target = "sdktaoketrace";
        rpcRequest.version = ConfigManager.HSF_SERVICE_VERSION;
        Map<String, Object> hsfParamMap = new HashMap<>();
        Map<String, Object> tktraceParamMap = new HashMap<>();
        tktraceParamMap.put("itemId", itemId);
        tktraceParamMap.put("pid", taokeParams.pid);
        tktraceParamMap.put("appKey", TradeConfig.appKey);
        tktraceParamMap.put("utdid", TradeConfig.clientTag);
        tktraceParamMap.put("subPid", taokeParams.subPid);
        tktraceParamMap.put("unionId", taokeParams.unionId);
        hsfParamMap.put("taokeTrace", tktraceParamMap);
        rpcRequest.params = hsfParamMap;
        // Uses the RPC service stored in TradeConfig at plugin start, so rpcService must be set by
        // then; the raw JSON reply is logged before parsing.
        String rpcResultJson = TradeConfig.rpcService.invoke(rpcRequest);
        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(LOG_TAG, "tktrace result json: " + rpcResultJson);
        }
        return JSONUtils.toStringResult(rpcResultJson);
    }
}
