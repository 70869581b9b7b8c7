/*
 * Sends item and taoke parameters to the server as RPC requests through TradeGlobals.rpcService
 * and turns the JSON reply into a Result<String> with JSONUtils.toStringResult. getThirdPartyToken
 * posts to thirdpartlogintk and sendTaokeTrace posts to sdktaoketrace. Both add the app key and,
 * when a login session with a user id exists, that user id. traceTaokeItem picks the synchronous
 * or background path from an SDK property, and traceTaokeItemAsync always uses the background
 * path. All calls depend on TradeGlobals fields that TradeLifecycleAdapter fills in at startup.
 */
package com.alibaba.sdk.android.trade.impl;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.task.AbsAsyncTask;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 根据itemId 上报淘客参数
 * 
 */
public final class TaokeTraceClient {
    
    /**
     * Shared instance for the instance methods; the constructor is private, and the static methods
     * need no instance.
     */
    public static final TaokeTraceClient INSTANCE = new TaokeTraceClient();
    
    private TaokeTraceClient() {
    }
    
    /**
     * params and taokeInfo are one map, so the request body becomes {taokeInfo: {itemId, appKey,
     * pid, unionId, url, userId when known}}; null arguments are still put in as null values.
     */
    public static Result<String> getThirdPartyToken(Long itemId, String itemUrl, String pid, String unionId) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("itemId", itemId);
        Map<String, Object> taokeInfo = params;
        RpcRequest request = new RpcRequest();
        request.target = "thirdpartlogintk";
       
        taokeInfo.put("appKey", TradeGlobals.appKey);
        taokeInfo.put("pid", pid);
        taokeInfo.put("unionId", unionId);
        taokeInfo.put("url", itemUrl);
        
        final LoginService loginService = TradeGlobals.loginService;
        
        if (loginService != null) {
            final Session session = loginService.getSession();
            if (session != null && session.getUserId() != null) {
                taokeInfo.put("userId", session.getUserId());
            }
        }
        
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("taokeInfo", taokeInfo);
        request.params = arguments;
        
        // The RPC runs on the calling thread, and this method returns only after rpcService.invoke
        // does.
        String theResult = TradeGlobals.rpcService.invoke(request);

        return JSONUtils.toStringResult(theResult);
    } 

    /**
     * 根据配置同步或异步上报
     */
    public final Result<String> traceTaokeItem(Long itemId, String itemUrl, TaokeParams taokeParams, String taokeTraceTag) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("itemId", itemId);
        // Only the exact, case-sensitive string true for AlibabaSDK.getProperty(ut,
        // asyncTaokeTrace) selects the background path; a missing property or a value such as TRUE
        // goes synchronous.
        if ("true".equals(AlibabaSDK.getProperty("ut", "asyncTaokeTrace"))) {
            executeTaokeTraceAsync(params, itemUrl, taokeParams, taokeTraceTag);
            // The caller gets an empty-string Result at once, before the trace has been sent, so
            // the server reply is not visible on this path.
            return Result.result("");
        } else {
            return sendTaokeTrace(params, taokeParams);
        }
    }
    
    /**
     * Fills the caller's params map in place and sends it as taokeTrace; returns null without any
     * RPC when taokeParams is null.
     */
    public static Result<String> sendTaokeTrace(Map<String, Object> params, TaokeParams taokeParams){
            
            if (taokeParams == null) {
                return null;
            }
            
            RpcRequest request = new RpcRequest();
            request.target = "sdktaoketrace";
            Map<String, Object> arguments = new HashMap<String, Object>();
            Map<String, Object> taokeTrace = params;
            
            taokeTrace.put("pid", taokeParams.pid);
            // A null pid, or one not starting with mm_, only logs message 802; the trace is still
            // sent with that pid.
            if(taokeParams.pid == null || !taokeParams.pid.startsWith("mm_")){
           
                    AliSDKLogger.log("taoke", Message.create(802, taokeParams.pid));
           
                
            }
        
            taokeTrace.put("appKey", TradeGlobals.appKey);
            // The utdid key carries TradeGlobals.ttid, which syncStart sets from the user tracker
            // id.
            taokeTrace.put("utdid", TradeGlobals.ttid);
            taokeTrace.put("subPid", taokeParams.subPid);
            taokeTrace.put("unionId", taokeParams.unionId);
            
            final LoginService loginService = TradeGlobals.loginService;
            
            if (loginService != null) {
                final Session session = loginService.getSession();
                if (session != null && session.getUserId() != null) {
                    taokeTrace.put("userId", session.getUserId());
                }
            }
            
            arguments.put("taokeTrace", taokeTrace);
            request.params = arguments;
            
            String theResult = TradeGlobals.rpcService.invoke(request);
            // The raw JSON reply is logged only in debug mode.
            if(AliSDKLogger.isDebugEnabled()){
                AliSDKLogger.d("taoke", "tktrace result json: " + theResult);
            }

            return JSONUtils.toStringResult(theResult);
        }
    
    /**
     * 异步上报
     */
    public final void traceTaokeItemAsync(Long itemId, String itemUrl, TaokeParams taokeParams, String taokeTraceTag) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("itemId", itemId);
        executeTaokeTraceAsync(params, itemUrl, taokeParams, taokeTraceTag);
    }
    /**
     * Runs sendTaokeTrace inside an AbsAsyncTask and hands no result back to the caller; outcomes
     * are only logged.
     */
    private void executeTaokeTraceAsync(final Map<String, Object> params, final String itemUrl, final TaokeParams taokeParams, final String taokeTraceTag){
        final FailureCallback failureCallback = null;
        AbsAsyncTask<Void, Void, Void> asyncTask = new AbsAsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void asyncExecute(Void... voids) {
                Result<String> theResult = sendTaokeTrace(params, taokeParams);
                
                // A null result, which sendTaokeTrace returns for null taokeParams, and any code
                // other than 2 are both logged as errors, with the code and message when present.
                if (theResult == null || theResult.code != 2) {
                    String msg = theResult == null ? "null taokeTrace response" : "code: " 
                              + theResult.code + " msg: " + theResult.message;
                    AliSDKLogger.e("taoke", msg);
                    if (failureCallback != null) {
                        CommonUtils.onFailure(failureCallback, ResultCode.TAOKE_TRACE_FAIL);
                    }
                }
                
                return null;
            }

            @Override
            protected void doWhenException(Throwable e) {
                // Exceptions thrown in asyncExecute arrive here and are printed through
                // AliSDKLogger.
                AliSDKLogger.printStackTraceAndMore(e);
                if (failureCallback != null) {
                    Message msg = Message.create(10010, e.getMessage());
                    CommonUtils.onFailure(failureCallback, msg.code, msg.message);
                }
            }

            @Override
            protected void doFinally() {
                
            }};
            // execute starts the task and returns at once, so the caller of traceTaokeItemAsync
            // gets no completion signal.
            asyncTask.execute();   
    }
    
}
