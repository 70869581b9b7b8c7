/*
 * Buffers the caller's settings and headers on this wrapper and creates the real connection
 * lazily, on first use, either to the proxy or to the origin. The first call that needs the answer
 * fixes the response code through response(). On a permitted proxy failure, degrade swaps in a
 * direct connection, and later getters read from whichever connection is current. Settings changed
 * after the first use are not copied to the real connection.
 */
package com.alibaba.sdk.android.mac.internal.http;

import com.alibaba.sdk.android.mac.client.OkHttpClient;
import com.alibaba.sdk.android.mac.spdc.SpdcConfig;
import com.alibaba.sdk.android.mac.spdc.SpdcEffectLogReporter;
import com.alibaba.sdk.android.mac.spdu.SpduLog;
import com.alibaba.sdk.android.util.HttpDNSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection for a URL that, once turnOnCasMode is called, goes to the CAS proxy instead: the
 * same path and query on the proxy host, with the origin host and the CAS token in X-CAS-Origin-Host
 * and X-CAS-Token. Each proxied answer's time is committed to the effect log. While
 * isCasAutoDegrade is set, a request the proxy fails (no answer, or ErrorLocation: Cas-Proxy) and
 * that has no body is sent again directly to the origin.
 */
public class HttpURLConnectionImpl extends HttpURLConnection {

    private static final String TAG = "SPDU_HttpURLConnection";
    /**
     * This flag is static, so changing it affects every connection, including ones already open
     * that have not yet been answered.
     */
    public static volatile boolean isCasAutoDegrade = true;

    /**
     * Headers set before the real connection exists are kept here in insertion order and replayed
     * onto it.
     */
    private final Map<String, List<String>> requestProperties = new LinkedHashMap<String, List<String>>();
    /**
     * A non-null originHost means CAS mode is on. degrade sets it to null so the rebuilt
     * connection goes direct.
     */
    private String originHost;
    private String securityToken;
    private HttpURLConnection delegate;
    private boolean proxied;
    private long startTime;
    /**
     * A value of -1 means no answer has been recorded yet. Any value of 0 or more is returned
     * unchanged on every later call.
     */
    private int responseCode = -1;

    public HttpURLConnectionImpl(URL url) {
        super(url);
    }

    public void turnOnCasMode(String originHost, String securityToken) {
        this.originHost = originHost;
        this.securityToken = securityToken;
    }

    private synchronized HttpURLConnection delegate() throws IOException {
        if (delegate == null) {
            // The proxy is used only when CAS mode is on and a proxy host is configured. Otherwise
            // the request goes straight to the URL.
            proxied = originHost != null && OkHttpClient.Property.getProxyHost() != null;
            startTime = System.currentTimeMillis();
            delegate = proxied
                    ? HttpDNSUtils.getHttpURLConnection("http://" + OkHttpClient.Property.getProxyHost() + url.getFile(), null)
                    : (HttpURLConnection) url.openConnection();
            delegate.setRequestMethod(method);
            delegate.setConnectTimeout(getConnectTimeout());
            delegate.setReadTimeout(getReadTimeout());
            delegate.setDoInput(doInput);
            delegate.setDoOutput(doOutput);
            delegate.setUseCaches(useCaches);
            delegate.setInstanceFollowRedirects(instanceFollowRedirects);
            for (Map.Entry<String, List<String>> e : requestProperties.entrySet()) {
                for (String value : e.getValue()) {
                    delegate.addRequestProperty(e.getKey(), value);
                }
            }
            // The CAS headers are set after the caller's, so a caller header with the same name is
            // overridden.
            if (proxied) {
                delegate.setRequestProperty(SpdcConfig.X_TOKEN_FEILD, securityToken);
                delegate.setRequestProperty(SpdcConfig.X_ORIGIN_HOST_FEILD, originHost);
            }
        }
        return delegate;
    }

    /** The answer's status; a proxy failure degrades to the origin while allowed. */
    private synchronized int response() throws IOException {
        if (responseCode >= 0) {
            return responseCode;
        }
        try {
            responseCode = delegate().getResponseCode();
        } catch (IOException e) {
            // A failed request is not retried if it went direct, if auto-degrade is off, or if it
            // has a body, because that body has already been written to the proxy.
            if (!proxied || !isCasAutoDegrade || doOutput) {
                throw e;
            }
            return degrade(e.toString());
        }
        // When the proxy marks the error as its own but degrading is not allowed, the proxy's
        // status is returned and no time is committed.
        if (proxied && SpdcConfig.X_ERROR_LOCATION_PROXY.equals(delegate.getHeaderField(SpdcConfig.X_ERROR_LOCATION))) {
            if (isCasAutoDegrade && !doOutput) {
                return degrade("CAS proxy error " + responseCode);
            }
        } else if (proxied) {
            // Elapsed time is counted from the moment the real connection was created, not from
            // connect().
            SpdcEffectLogReporter.commit(originHost, System.currentTimeMillis() - startTime);
        }
        return responseCode;
    }

    private int degrade(String reason) throws IOException {
        SpduLog.Logw(TAG, "degrade to the origin: " + reason);
        // The proxy connection is dropped and originHost cleared before delegate() runs, so that
        // call builds a direct connection with proxied set to false. If the direct request throws,
        // responseCode stays -1 and the exception propagates.
        delegate.disconnect();
        delegate = null;
        originHost = null;
        responseCode = delegate().getResponseCode();
        return responseCode;
    }

    @Override
    public void connect() throws IOException {
        delegate().connect();
        // A delegate failure propagates before this line, so connected stays false when connect()
        // fails.
        connected = true;
    }

    @Override
    public void disconnect() {
        // Before the first use there is nothing to close, so this does nothing.
        if (delegate != null) {
            delegate.disconnect();
        }
    }

    @Override
    public boolean usingProxy() {
        // This is false until the real connection exists, and false again after a degrade.
        return proxied;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // A fresh mutable list replaces all earlier values, so addRequestProperty can append to it
        // later.
        requestProperties.put(key, new ArrayList<String>(Collections.singletonList(value)));
    }

    @Override
    public void addRequestProperty(String key, String value) {
        if (!requestProperties.containsKey(key)) {
            requestProperties.put(key, new ArrayList<String>());
        }
        requestProperties.get(key).add(value);
    }

    @Override
    public String getRequestProperty(String key) {
        List<String> values = requestProperties.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // The returned map is a read-only view, so it reflects headers set after the call.
        return Collections.unmodifiableMap(requestProperties);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // doOutput must be set before this call, since the real connection is created here. Once a
        // body is requested, degrading is no longer allowed.
        return delegate().getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return response();
    }

    @Override
    public String getResponseMessage() throws IOException {
        // Forcing the answer first ensures delegate is the connection that actually answered,
        // which matters when a degrade has replaced it.
        response();
        return delegate.getResponseMessage();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        response();
        return delegate.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // This does not force the answer, so it returns null before the first use.
        return delegate == null ? null : delegate.getErrorStream();
    }

    /** Whether the answer has come; the header getters give nothing when it has not. */
    private boolean answered() {
        // A failed request is treated as having no headers instead of throwing, because the header
        // getters cannot throw IOException.
        try {
            response();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getHeaderField(String name) {
        return answered() ? delegate.getHeaderField(name) : null;
    }

    @Override
    public String getHeaderField(int n) {
        return answered() ? delegate.getHeaderField(n) : null;
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return answered() ? delegate.getHeaderFieldKey(n) : null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // When there is no answer, this returns an empty map rather than null.
        return answered() ? delegate.getHeaderFields() : Collections.<String, List<String>>emptyMap();
    }
}
