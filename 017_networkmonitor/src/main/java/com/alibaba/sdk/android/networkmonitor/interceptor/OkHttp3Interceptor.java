/*
 * Turns OkHttp 3 call events (DNS, connect, TLS, headers, bodies, failures, follow-ups) into calls
 * on a LifecycleMonitorCache keyed by Call, through one shared instance from getInstance. Most
 * hooks come in two overloads. The one taking a Call does the work; the one without a Call looks
 * up the Call bound to the current thread by setCall and delegates. Either way a null Call makes
 * the hook do nothing. callStart hands the call to tracer.onCallStart only for non-WebSocket calls
 * whose URL FilterHandler.shouldIntercept accepts. getTraceId and addTraceInterceptor link the
 * record to OkHttp3TraceInterceptor.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorRecord;
import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.TlsVersion;
import okhttp3.internal.Version;
import okhttp3.internal.connection.RouteException;
import okhttp3.internal.http.HttpEngine;

public class OkHttp3Interceptor {

    /**
     * Static per-thread slot shared by all users of this class. The weak reference lets a finished
     * Call be collected, after which the thread-bound overloads find null and do nothing.
     */
    private static ThreadLocal<WeakReference<Call>> currentCall = new ThreadLocal<WeakReference<Call>>();

    private LifecycleMonitorCache<Call> tracer = new LifecycleMonitorCache<Call>() {
        @Override
        protected String getTag() {
            return "OkHttp3Interceptor";
        }
    };

    private OkHttp3Interceptor() {

    }

    /**
     * The JVM creates the instance once, on first use of getInstance, through class
     * initialization.
     */
    private static class InstanceHolder {
        private static OkHttp3Interceptor instance = new OkHttp3Interceptor();
    }

    public static OkHttp3Interceptor getInstance() {
        return InstanceHolder.instance;
    }

    private Call getCurrentCall() {
        WeakReference<Call> callReference = currentCall.get();
        if (callReference != null) {
            return callReference.get();
        }
        return null;
    }

    /**
     * Null is ignored, leaving any earlier binding on this thread in place.
     */
    public void setCall(Call call) {
        if (call == null) {
            return;
        }
        WeakReference<Call> callReference = new WeakReference<Call>(call);
        currentCall.set(callReference);
    }

    /**
     * Reads the private forWebSocket field of the Call's runtime class by reflection. Any failure,
     * such as a Call type without that field, yields false, so the call counts as ordinary HTTP.
     */
    private boolean isWebSocket(Call call) {
        boolean isWebSocket = false;
        try {
            Field field = call.getClass().getDeclaredField("forWebSocket");
            field.setAccessible(true);
            try {
                isWebSocket = (boolean) field.get(call);
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        return isWebSocket;
    }

    public void callStart(Call call) {
        if (call == null) {
            return;
        }
        if (isWebSocket(call)) { // 忽略websocket连接
            return;
        }

        String url = "";
        String method = "";

        // The request comes from the public Call.request(), so no reflection is needed here.
        Request request = call.request();
        if (request != null) {
            HttpUrl httpUrl = request.url();
            if (httpUrl != null) {
                url = httpUrl.toString();
            }
            method = request.method();
        }

        boolean hasRKey = FilterHandler.getInstance().shouldIntercept(url);
        if (hasRKey) {
            // The user agent comes straight from OkHttp's Version class.
            tracer.onCallStart(call, url, Version.userAgent(), method);
        }
    }

    public void correctRequest(Request request) {
        correctRequest(getCurrentCall(), request);
    }

    /**
     * Sends the URL of a replacement request for the call to the tracer. A null call or request,
     * or a request without a URL, sends nothing.
     */
    public void correctRequest(Call call, Request request) {
        if (call == null || request == null) {
            return;
        }
        HttpUrl httpUrl = request.url();
        if (httpUrl != null) {
            tracer.correctRequest(call, httpUrl.toString());
        }
    }

    public void onStartRequest(Request request) {
        onStartRequest(getCurrentCall(), request);
    }

    @Deprecated
    public void onStartRequest(Call call, Request request) {
    }

    private void notifyDnsStart(Call call, String hostname) {
        if (call == null) {
            return;
        }
        tracer.onDnsStart(call, hostname);
    }

    public void dnsStart(String hostname) {
        notifyDnsStart(getCurrentCall(), hostname);
    }

    /**
     * hostname is taken as Object and forwarded only when it is a String; any other type, or null,
     * sends no event.
     */
    public void dnsStart(Call call, Object hostname) {
        if (hostname instanceof String) {
            notifyDnsStart(call, (String) hostname);
        }
    }

    /**
     * A null or empty address list sends no DNS end event, so only a lookup that produced at least
     * one address is reported.
     */
    private void notifyDnsEnd(Call call, String hostname, List<InetAddress> ips) {
        if (call == null || ips == null || ips.isEmpty()) {
            return;
        }
        tracer.onDnsEnd(call, hostname, ips);
    }

    public void dnsEnd(String hostname, List<InetAddress> ips) {
        notifyDnsEnd(getCurrentCall(), hostname, ips);
    }

    public void dnsEnd(Call call, Object hostname, List<InetAddress> ips) {
        if (hostname instanceof String) {
            notifyDnsEnd(call, (String) hostname, ips);
        }
    }

    public void connectionAcquired(Connection connection) {
        connectionAcquired(getCurrentCall(), connection);
    }

    /**
     * Collects base URL, remote IP, protocol name and TLS version, each left empty when its source
     * is null, so the event is still sent with partial data. The TLS version is its javaName, e.g.
     * TLSv1.2.
     */
    public void connectionAcquired(Call call, Connection connection) {
        if (call == null || connection == null) {
            return;
        }

        String baseUrl = "";
        String ip = "";
        String protocol = "";
        String tlsVersion = "";

        Route route = connection.route();
        if (route != null) {
            Address address = route.address();
            if (address != null) {
                HttpUrl httpUrl = address.url();
                if (httpUrl != null) {
                    baseUrl = httpUrl.toString();
                }
            }

            InetSocketAddress inetSocketAddress = route.socketAddress();
            if (inetSocketAddress != null) {
                InetAddress inetAddress = inetSocketAddress.getAddress();
                if (inetAddress != null) {
                    ip = inetAddress.getHostAddress();
                }
            }
        }

        Protocol p = connection.protocol();
        if (p != null) {
            protocol = p.name();
        }

        Handshake handshake = connection.handshake();
        if (handshake != null) {
            TlsVersion tls = handshake.tlsVersion();
            if (tls != null) {
                tlsVersion = tls.javaName();
            }
        }

        // connectionReleased sends the hashCode of the connection it receives, so one connection
        // object shows up with the same number in both events.
        tracer.onConnectionAcquired(call, baseUrl, ip, protocol, tlsVersion, connection.hashCode());
    }

    public void connectStart(InetSocketAddress inetSocketAddress, Proxy proxy) {
        connectStart(getCurrentCall(), inetSocketAddress, proxy);
    }

    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        if (call == null) {
            return;
        }
        tracer.onConnectStart(call, inetSocketAddress, proxy);
    }

    public void secureConnectStart() {
        secureConnectStart(getCurrentCall());
    }

    public void secureConnectStart(Call call) {
        if (call == null) {
            return;
        }
        tracer.onSecureConnectStart(call);
    }

    public void secureConnectEnd(Handshake handshake) {
        secureConnectEnd(getCurrentCall(), handshake);
    }

    public void secureConnectEnd(Call call, Handshake handshake) {
        if (call == null) {
            return;
        }

        // An absent handshake or TLS version gives an empty string instead of skipping the event.
        String tlsVersion = "";
        if (handshake != null) {
            TlsVersion tls = handshake.tlsVersion();
            if (tls != null) {
                tlsVersion = tls.javaName();
            }
        }
        tracer.onSecureConnectEnd(call, tlsVersion);
    }

    public void connectEnd(InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        connectEnd(getCurrentCall(), inetSocketAddress, proxy, protocol);
    }

    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        if (call == null) {
            return;
        }

        String p = "";
        if (protocol != null) {
            p = protocol.name();
        }
        tracer.onConnectEnd(call, inetSocketAddress, proxy, p);
    }

    public void connectFailed(InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        connectFailed(getCurrentCall(), inetSocketAddress, proxy, protocol, ioe);
    }

    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        if (call == null) {
            return;
        }

        // Same protocol-name handling as connectEnd; the IOException is forwarded unchanged.
        String p = "";
        if (protocol != null) {
            p = protocol.name();
        }
        tracer.onConnectFailed(call, inetSocketAddress, proxy, p, ioe);
    }

    public void connectionReleased(Connection connection) {
        connectionReleased(getCurrentCall(), connection);
    }

    /**
     * Both call and connection must be present, and only the connection's hashCode reaches the
     * tracer.
     */
    public void connectionReleased(Call call, Connection connection) {
        if (call == null || connection == null) {
            return;
        }
        tracer.onConnectionReleased(call, connection.hashCode());
    }

    public void requestHeadersStart(Request request) {
        requestHeadersStart(getCurrentCall(), request);
    }

    public void requestHeadersStart(Call call, Request request) {
        if (call == null) {
            return;
        }

        String method = "";
        if (request != null) {
            method = request.method();
        }
        tracer.onRequestHeadersStart(call, method);
    }

    public void requestHeadersEnd(Request request) {
        requestHeadersEnd(getCurrentCall(), request);
    }

    public void requestHeadersEnd(Call call, Request request) {
        if (call == null) {
            return;
        }

        // Headers.toString gives one "name: value" line per header; an absent request sends an
        // empty string.
        String headers = "";
        if (request != null) {
            Headers requestHeaders = request.headers();
            if (requestHeaders != null) {
                headers = requestHeaders.toString();
            }
        }
        tracer.onRequestHeadersEnd(call, headers);
    }

    public void requestBodyStart() {
        requestBodyStart(getCurrentCall());
    }

    public void requestBodyStart(Call call) {
        if (call == null) {
            return;
        }
        tracer.onRequestBodyStart(call);
    }

    public void requestBodyEnd(long requestBodyLength) {
        requestBodyEnd(getCurrentCall(), requestBodyLength);
    }

    /**
     * The byte count arrives together with the end event, in one call.
     */
    public void requestBodyEnd(Call call, long requestBodyLength) {
        if (call == null) {
            return;
        }
        tracer.onRequestBodyEnd(call, requestBodyLength);
    }

    public void responseHeadersStart() {
        responseHeadersStart(getCurrentCall());
    }

    public void responseHeadersStart(Call call) {
        if (call == null) {
            return;
        }

        tracer.onResponseHeadersStart(call);
    }

    public void responseHeadersEnd(Response response) {
        responseHeadersEnd(getCurrentCall(), response);
    }

    public void responseHeadersEnd(Call call, Response response) {
        if (call == null) {
            return;
        }

        // code stays -1 and headers stay empty without a response. contentType becomes null when
        // there is no Content-Type header. A 101 response whose Upgrade header contains
        // "websocket" in any letter case is force-ended right after its headers are recorded.
        String headers = "";
        int code = -1;
        String contentType = "";
        boolean isWebSocket = false;
        if (response != null) {
            code = response.code();
            Headers respHeaders = response.headers();
            if (respHeaders != null) {
                headers = respHeaders.toString();
                if (code == 101) {
                    String upgrade = respHeaders.get("upgrade");
                    if (!TextUtils.isEmpty(upgrade) && upgrade.toLowerCase().contains("websocket")) {
                        isWebSocket = true;
                    }
                }
            }
            contentType = response.header("Content-Type");
        }
        tracer.onResponseHeadersEnd(call, headers, code, contentType);
        if (isWebSocket) {
            tracer.onForceEnd(call);
        }
    }

    public void responseBodyStart() {
        responseBodyStart(getCurrentCall());
    }

    public void responseBodyStart(Call call) {
        if (call == null) {
            return;
        }
        tracer.onResponseBodyStart(call);
    }

    public void responseBodyEnd(long readBytes) {
        responseBodyEnd(getCurrentCall(), readBytes);
    }

    public void responseBodyEnd(Call call, long readBytes) {
        if (call == null) {
            return;
        }
        tracer.onResponseBodyEnd(call, readBytes);
    }

    /**
     * Only a successful end reaches the tracer; callEnd(false) does nothing.
     */
    public void callEnd(boolean isSuccess) {
        if (isSuccess) {
            callEnd(getCurrentCall());
        }
    }

    public void callEnd(Call call) {
        if (call == null) {
            return;
        }
        tracer.onCallEnd(call);
    }

    public void callFailed(Throwable throwable) {
        callFailed(getCurrentCall(), throwable);
    }

    public void callFailed(Call call, Throwable throwable) {
        if (call == null) {
            return;
        }
        tracer.onCallFailed(call, throwable);
    }

    public void encounterException(boolean bridgeRetryIfNeeded, Throwable throwable) {
        encounterException(getCurrentCall(), bridgeRetryIfNeeded, throwable);
    }

    /**
     * Reports the connect exception behind a route failure instead of the wrapper when one can be
     * found; otherwise the throwable itself is reported.
     */
    public void encounterException(Call call, boolean bridgeRetryIfNeeded, Throwable throwable) {
        if (call == null) {
            return;
        }
        // Which RouteException class exists depends on the OkHttp version, so each check is guarded
        Throwable cause = null;
        // getFirstConnectException is tried first. If that method is absent, the resulting error
        // is caught and getLastConnectException is tried. If the class itself is absent, the outer
        // catch swallows the linkage error.
        try {
            if (throwable instanceof RouteException) {
                try {
                    cause = ((RouteException) throwable).getFirstConnectException();
                } catch (Throwable e) {
                    try {
                        cause = ((RouteException) throwable).getLastConnectException();
                    } catch (Throwable e2) {
                    }
                }
            }
        } catch (Throwable e) {
        }
        if (cause == null) {
            try {
                // RouteException under okhttp3.internal.http, tried only when the check above
                // found no cause.
                if (throwable instanceof okhttp3.internal.http.RouteException) {
                    cause = ((okhttp3.internal.http.RouteException) throwable).getLastConnectException();
                }
            } catch (Throwable e) {
            }
        }

        // Example: a plain IOException matches neither RouteException type and is reported as is.
        if (cause == null) {
            cause = throwable;
        }
        tracer.onEncounterException(call, bridgeRetryIfNeeded, cause);
    }

    /**
     * The engine itself is not passed on: a non-null HttpEngine becomes bridgeRetryIfNeeded true,
     * and null becomes false.
     */
    public void encounterException(HttpEngine httpEngine, Throwable throwable) {
        encounterException(getCurrentCall(), httpEngine != null, throwable);
    }

    public void followUp(Request followUp) {
        followUp(getCurrentCall(), followUp);
    }

    public void followUp(Call call, Request followUp) {
        if (call == null) {
            return;
        }
        tracer.onFollowUp(call, followUp != null);
    }

    public String getTraceId() {
        return getTraceId(getCurrentCall());
    }

    /**
     * Returns null for a null call or when the tracer holds no record for it.
     */
    public String getTraceId(Call call) {
        if (call == null) {
            return null;
        }
        NetworkMonitorRecord networkMonitorRecord = tracer.getRecord(call);
        if (networkMonitorRecord == null) {
            return null;
        }
        return networkMonitorRecord.getTraceId();
    }

    /**
     * Changes the list in place and returns the same list, adding an OkHttp3TraceInterceptor only
     * when none is present. A null list gives null.
     */
    public List<Interceptor> addTraceInterceptor(List<Interceptor> interceptors) {
        if (interceptors == null) {
            return null;
        }
        for (Interceptor interceptor : interceptors) {
            if (interceptor instanceof OkHttp3TraceInterceptor) {
                return interceptors;
            }
        }
        interceptors.add(new OkHttp3TraceInterceptor());
        return interceptors;
    }

}
