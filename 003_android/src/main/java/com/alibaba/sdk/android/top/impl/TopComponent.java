/*
 * Makes a signed TOP API call. The caller's parameters are merged with a timestamp, the app key,
 * the sign method, an optional session token and the version, then signed and posted to the
 * configured TOP URL. Null or empty input returns an error result without sending a request, and
 * any throwable during the call is turned into an error result instead of propagating. Each call
 * is traced, with the session token removed from the logged parameters.
 */
package com.alibaba.sdk.android.top.impl;

import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.message.MessageUtils;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.impl.CredentialManager;
import com.alibaba.sdk.android.system.SystemContext;
import com.alibaba.sdk.android.top.TopService;
import com.alibaba.sdk.android.trace.ActionTraceLogger;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trace.TraceLoggerManager;
import com.alibaba.sdk.android.util.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class TopComponent implements TopService {
    protected static final String tag = TopComponent.class.getSimpleName();

    @Override
    public Result<String> invoke(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            Message message = MessageUtils.createMessage(14, new Object[]{"params"});
            return Result.result(message.code, message.message);
        }
        ActionTraceLogger traceLogger = TraceLoggerManager.INSTANCE.action(5, "top", "invoke");
        try {
            // A TreeMap keeps the keys sorted, which the signature loop relies on; the fixed keys
            // are put after putAll, so they override any caller value with the same name.
            TreeMap<String, String> treeMap = new TreeMap<String, String>();
            treeMap.putAll(params);
            // A new formatter is made on each call, and the time uses the device's default time
            // zone.
            treeMap.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            treeMap.put("app_key", SystemContext.appContext.getAppKey());
            treeMap.put("sign_method", "md5");
            String token = getToken();
            // Without a token the request is sent with no session parameter.
            if (token != null) {
                treeMap.put("session", token);
            }
            treeMap.put("v", "2.0");
            // Signature base: keys and values concatenated in sorted key order
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : treeMap.entrySet()) {
                sb.append(entry.getKey()).append(entry.getValue());
            }
            // The sign entry is added after the base string is built, so it is not part of what
            // gets signed.
            treeMap.put("sign", SystemContext.signService.signTopOld(sb.toString()));
            // The session token is kept out of the trace log
            TreeMap<String, String> loggedParams = new TreeMap<String, String>(treeMap);
            loggedParams.remove("session");
            traceLogger.infos(loggedParams).begin();
            Result<String> result = Result.result(HttpHelper.post(treeMap, SystemContext.topUrl));
            traceLogger.success("result", result);
            return result;
        } catch (Throwable th) {
            Message message = MessageUtils.createMessage(10010, new Object[]{th.getMessage()});
            AliSDKLogger.log(tag, message, th);
            traceLogger.failed("e", th);
            return Result.result(message.code, message.message);
        }
    }

    public String getToken() {
        return CredentialManager.INSTANCE.getReToken();
    }
}
