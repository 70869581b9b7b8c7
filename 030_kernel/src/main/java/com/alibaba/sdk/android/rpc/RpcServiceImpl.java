/*
 * invoke runs the whole exchange on the calling thread and blocks until the answer or a timeout.
 * Callers such as RPCServiceClient therefore run it on a background thread, since Android rejects
 * network use on the main thread.
 */
package com.alibaba.sdk.android.rpc;

import android.text.TextUtils;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.event.Event;
import com.alibaba.sdk.android.event.EventBus;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kernel's RpcService: posts the request as a form (appKey, target, version, t, params as
 * JSON, sign) to the gateway that the setting "rpc.gateway" names. The sign is SecurityGuard's
 * signature of "appKey&target&version&t&params". The gateway's answer comes back as it is; a
 * failed call gives null, and when the gateway can't serve it (unreachable, an HTTP error) posts
 * "rpc-degrade".
 */
public class RpcServiceImpl implements RpcService {

    private static final String TAG = "RpcService";
    private final AppContext appContext;

    public RpcServiceImpl(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public String invoke(RpcRequest request) {
        HttpURLConnection connection = null;
        try {
            // Insertion order matters. The sign input joins the values in this order, so appKey k,
            // target a/b, no version and no params give "k&a/b&&<t>&{}", and the body lists the
            // fields in the same order.
            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("appKey", appContext.getAppKey());
            form.put("target", request.target);
            form.put("version", request.version == null ? "" : request.version);
            // The time in milliseconds at the call, so two calls share a sign input only if they
            // fall in the same millisecond.
            form.put("t", String.valueOf(System.currentTimeMillis()));
            form.put("params", request.params == null ? "{}" : new JSONObject(request.params).toString());
            SecurityGuardParamContext signContext = new SecurityGuardParamContext();
            signContext.appKey = appContext.getAppKey();
            signContext.requestType = 3;
            signContext.paramMap = new HashMap<String, String>();
            // The values are joined before sign is put, so the signature doesn't cover itself.
            signContext.paramMap.put("INPUT", TextUtils.join("&", form.values()));
            form.put("sign", SecurityGuardManager.getInstance(appContext.getAndroidContext()).getSecureSignatureComp()
                    .signRequest(signContext, ConfigManager.POSTFIX_OF_SECURITY_JPG));
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                // Each value is URL-encoded as UTF-8, and the first pair gets no leading "&".
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            // The gateway URL is read on every call, so a changed "rpc.gateway" applies from the
            // next request.
            connection = (HttpURLConnection) new URL(AlibabaSDK.getGlobalProperty("rpc.gateway"))
                    .openConnection();
            // Allows 20 s to connect and 20 s per read; a timeout is an IOException and so ends in
            // degrade.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                AliSDKLogger.e(TAG, "rpc " + request.target + " failed: HTTP " + status);
                connection.disconnect();
                return degrade();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            AliSDKLogger.e(TAG, "rpc " + request.target + " failed", e);
            // IOExceptions (unreachable host, timeout, broken connection) post rpc-degrade. Any
            // other exception, such as one from signing or from building the params JSON, returns
            // null with no event.
            return e instanceof IOException ? degrade() : null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts through the EventBus that appContext gives, whose listeners run on their own threads.
     * It returns null so that callers can return its result directly.
     */
    private String degrade() {
        appContext.getService(EventBus.class).postEvent(new Event("rpc-degrade"));
        return null;
    }
}
