/*
 * asyncExecute builds the RPC from the request and the extra OAuth params. On a successful answer
 * it stores the returned userId in the "system" plugin configuration before asking LoginService
 * for the session. Every failure path leaves a null result with a message in errorMessage, which
 * onPostExecute hands to the callback.
 */
package com.alibaba.sdk.android.oauth;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.task.TaskWithDialog;
import com.alibaba.sdk.android.trace.AliSDKLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with a social platform's authorization: the account server (RPC target
 * "openaccount.oauth.login") checks it and answers the user it belongs to, who becomes the
 * kernel's signed-in user. The callback gets the new session, or the failure.
 */
public class LoginByOauthTask extends TaskWithDialog<Object, Void, Session> {

    public static final String TARGET = "openaccount.oauth.login";
    private static final String TAG = "LoginByOauthTask";

    private final LoginCallback callback;
    private final Map<String, Object> oauthParams;
    private final LoginByOauthRequest request;
    /**
     * Written by asyncExecute or doWhenException and read by onPostExecute; it stays null until a
     * failure path sets it.
     */
    private String errorMessage;

    public LoginByOauthTask(Activity activity, LoginCallback callback, Map<String, Object> oauthParams,
                            LoginByOauthRequest request) {
        super(activity);
        this.callback = callback;
        this.oauthParams = oauthParams;
        this.request = request;
    }

    @Override
    protected Object asyncExecute(Object[] params) {
        RpcRequest rpc = new RpcRequest();
        rpc.target = TARGET;
        rpc.version = "1.0";
        rpc.params = new HashMap<String, Object>();
        rpc.params.put("accessToken", request.accessToken);
        rpc.params.put("openId", request.openId);
        rpc.params.put("oauthAppKey", request.appKey);
        rpc.params.put("oauthPlatform", request.type);
        // Copied, so later changes to the caller's map don't alter what is sent.
        rpc.params.put("oauthParams", new HashMap<String, Object>(oauthParams));
        String answer = AlibabaSDK.getService(RpcService.class).invoke(rpc);
        // A null answer means the RPC gave nothing back, so failure is reported without parsing.
        if (answer == null) {
            errorMessage = "the account server can't be reached";
            return null;
        }
        try {
            JSONObject result = new JSONObject(answer);
            // optBoolean gives false when success is missing, so an answer without it counts as
            // refused.
            if (!result.optBoolean("success")) {
                errorMessage = result.optString("errMsg", "sign-in refused");
                return null;
            }
            PluginConfigurations system = AlibabaSDK.getPluginConfigurations("system");
            // The userId must be present under data; if it is not, getString throws and the catch
            // reports a bad answer. It is stored before the session is asked for.
            system.setStringValue("userId", result.getJSONObject("data").getString("userId"));
            // If getSession gives null, the callback gets a failure with a null message, since no
            // branch set errorMessage.
            return AlibabaSDK.getService(LoginService.class).getSession();
        } catch (Exception e) {
            errorMessage = "bad answer from the account server";
            return null;
        }
    }

    @Override
    protected void doWhenException(Throwable t) {
        AliSDKLogger.e(TAG, "sign-in failed", t);
        // Keeps the throwable's text so that a null session is reported with it; String.valueOf
        // turns even a null throwable into "null".
        errorMessage = String.valueOf(t);
    }

    @Override
    protected void onPostExecute(Session session) {
        // Without a callback, the outcome is dropped.
        if (callback == null) {
            return;
        }
        if (session != null) {
            callback.onSuccess(session);
        } else {
            // Every failure carries the same SYSTEM_EXCEPTION code; only the message tells the
            // causes apart.
            callback.onFailure(ResultCode.SYSTEM_EXCEPTION.code, errorMessage);
        }
    }
}
