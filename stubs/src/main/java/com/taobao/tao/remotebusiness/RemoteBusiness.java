/*
 * Stand-in for the mtop SDK's remote business layer. startRequest posts the request on a worker
 * thread to the mtop gateway (host api.m.taobao.com, /gw/<api>/<version>/, which the settings
 * point at a stand-in) as a form: appKey, t, ttid, uid (the signed-in user), data and sign, the
 * HMAC-SHA1 of "appKey&t&api&v&data" with the app's secret made by the security SDK. The listener
 * hears on the main thread: onSuccess for ret SUCCESS, else onError.
 */
package com.taobao.tao.remotebusiness;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.util.HttpDNSUtils;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.taobao.login4android.api.Login;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

public class RemoteBusiness {

    static final String HOST = "api.m.taobao.com";
    private final MtopRequest request;
    private final String ttid;
    private IRemoteListener listener;

    private RemoteBusiness(MtopRequest request, String ttid) {
        this.request = request;
        this.ttid = ttid;
    }

    public static RemoteBusiness build(MtopRequest request, String ttid) {
        return new RemoteBusiness(request, ttid);
    }

    public RemoteBusiness registeListener(IRemoteListener listener) {
        this.listener = listener;
        return this;
    }

    public void startRequest() {
        new Thread("mtop-request") {
            @Override
            public void run() {
                final MtopResponse response = send();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (response.isApiSuccess()) {
                            // Here onSuccess always gets 0 as the request type, a null outDo and a
                            // null context, since startRequest takes no response class or context;
                            // the mtop SDK can hand back a typed response object and the caller's
                            // context when they are given.
                            listener.onSuccess(0, response, null, null);
                        } else {
                            listener.onError(0, response, null);
                        }
                    }
                });
            }
        }.start();
    }

    private MtopResponse send() {
        try {
            Context context = AlibabaSDK.getAppContext().getAndroidContext();
            String appKey = AlibabaSDK.getAppContext().getAppKey();
            String t = String.valueOf(System.currentTimeMillis());
            SecurityGuardParamContext sign = new SecurityGuardParamContext();
            sign.appKey = appKey;
            sign.requestType = 3;
            sign.paramMap = new HashMap<String, String>();
            sign.paramMap.put("INPUT", appKey + "&" + t + "&" + request.getApiName() + "&" + request.getVersion()
                    + "&" + request.getData());
            String form = "appKey=" + enc(appKey) + "&t=" + t + "&ttid=" + enc(ttid) + "&uid=" + enc(Login.getUserId())
                    + "&data=" + enc(request.getData()) + "&sign="
                    + enc(SecurityGuardManager.getInstance(context).getSecureSignatureComp().signRequest(sign, null));
            HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(
                    "http://" + HOST + "/gw/" + request.getApiName() + "/" + request.getVersion() + "/", context);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            return new MtopResponse(body.toByteArray(), "ANDROID_SYS_NETWORK_ERROR", "HTTP " + status);
        } catch (Exception e) {
            return new MtopResponse(new byte[0], "ANDROID_SYS_NETWORK_ERROR", String.valueOf(e));
        }
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
