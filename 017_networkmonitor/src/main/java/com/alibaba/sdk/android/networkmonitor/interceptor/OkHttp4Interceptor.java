/*
 * Receives OkHttp call lifecycle events, one method per stage from callStart through callEnd or
 * callFailed, and forwards each into one shared LifecycleMonitorCache keyed by the Call object.
 * Each handler drops a null call and then turns OkHttp objects into plain strings and numbers
 * through private extractors. Each extractor catches any Throwable and falls back to an empty
 * string, false, -1 or a fixed user agent, so a failing accessor does not interrupt the request.
 * Only callStart skips WebSocket calls and checks FilterHandler.shouldIntercept; the other
 * handlers forward after null checks alone. The trace id held for a call is read back by
 * OkHttp4TraceInterceptor, which addTraceInterceptor appends to a client's interceptor list.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorRecord;
import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;
import com.alibaba.sdk.android.networkmonitor.utils.NetworkLog;

import java.io.IOException;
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
import okhttp3.internal.Util;
import okhttp3.internal.Version;
import okhttp3.internal.connection.RouteException;

public class OkHttp4Interceptor {
    /**
     * Shared per-call record store keyed by the Call instance; the anonymous subclass only
     * supplies the log tag.
     */
    private LifecycleMonitorCache<Call> tracer = new LifecycleMonitorCache<Call>() {
        @Override
        protected String getTag() {
            return "OkHttp4Interceptor";
        }
    };

    /**
     * Opens a record only for non-WebSocket calls whose URL passes shouldIntercept; URL and method
     * come from call.request() and become empty strings if reading them fails.
     */
    public void callStart(Call call) {
        if (call == null) {
            return;
        }

        if (isWebSocket(call)) {
            // websocket is not support
            return;
        }

        String url = getRequestUrl(call);
        String method = getCallMethod(call);
        if (FilterHandler.getInstance().shouldIntercept(url)) {
            tracer.onCallStart(call, url, getUserAgent(), method);
        }
    }

    /**
     * Forwards the given request's URL for this call; nothing is sent when the call, the request
     * or its URL is null.
     */
    public void correctRequest(Call call, Request request) {
        if (call == null || request == null) {
            return;
        }

        HttpUrl url = request.url();
        if (url != null) {
            tracer.correctRequest(call, url.toString());
        }
    }

    public void dnsStart(Call call, String host) {
        if (call == null) {
            return;
        }

        tracer.onDnsStart(call, host);
    }

    /**
     * A null or empty address list is dropped here, so a lookup that yields no addresses produces
     * no DNS-end event from this class.
     */
    public void dnsEnd(Call call, String host, List<InetAddress> inetAddressList) {
        if (call == null || inetAddressList == null || inetAddressList.isEmpty()) {
            return;
        }

        tracer.onDnsEnd(call, host, inetAddressList);
    }

    public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        if (call == null) {
            return;
        }

        tracer.onConnectStart(call, address, proxy);
    }

    public void secureConnectStart(Call call) {
        if (call == null) {
            return;
        }

        tracer.onSecureConnectStart(call);
    }

    /**
     * A null handshake still produces the event, with an empty TLS version string.
     */
    public void secureConnectEnd(Call call, Handshake handshake) {
        if (call == null) {
            return;
        }

        String tlsVersion = getTlsVersion(handshake);
        tracer.onSecureConnectEnd(call, tlsVersion);
    }

    public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
        if (call == null) {
            return;
        }

        String protocolStr = getProtocolName(protocol);
        tracer.onConnectEnd(call, address, proxy, protocolStr);
    }

    /**
     * The protocol name is built inline; a null protocol is sent as an empty string, matching
     * getProtocolName.
     */
    public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException ioe) {
        if (call == null) {
            return;
        }

        String protocolStr = "";
        if (protocol != null) {
            protocolStr = protocol.name();
        }

        tracer.onConnectFailed(call, address, proxy, protocolStr, ioe);
    }

    /**
     * The connection's hashCode serves as its identifier; connectionReleased sends the same value,
     * so acquire and release of one connection object carry matching numbers.
     */
    public void connectionAcquired(Call call, Connection connection) {
        if (call == null || connection == null) {
            return;
        }

        String url = getRouteUrl(connection);
        String address = getRemoteAddress(connection);
        String protocol = getConnectionProtocol(connection);
        String tlsVersion = getHandshakeTlsVersion(connection);
        tracer.onConnectionAcquired(call, url, address, protocol, tlsVersion, connection.hashCode());
    }

    public void connectionReleased(Call call, Connection connection) {
        if (call == null || connection == null) {
            return;
        }

        tracer.onConnectionReleased(call, connection.hashCode());
    }

    public void requestHeadersStart(Call call, Request request) {
        if (call == null) {
            return;
        }

        String method = getRequestMethod(request);
        tracer.onRequestHeadersStart(call, method);
    }

    /**
     * Headers are flattened with Headers.toString, one "name: value" line per header; a null
     * request gives an empty string.
     */
    public void requestHeadersEnd(Call call, Request request) {
        if (call == null) {
            return;
        }

        String headers = getRequestHeaders(request);
        tracer.onRequestHeadersEnd(call, headers);
    }

    public void requestBodyStart(Call call) {
        if (call == null) {
            return;
        }

        tracer.onRequestBodyStart(call);
    }

    public void requestBodyEnd(Call call, long byteCount) {
        if (call == null) {
            return;
        }

        tracer.onRequestBodyEnd(call, byteCount);
    }

    public void responseHeadersStart(Call call) {
        if (call == null) {
            return;
        }

        tracer.onResponseHeadersStart(call);
    }

    /**
     * Headers, status code and Content-Type are forwarded first and only then is a WebSocket
     * upgrade checked, so the record receives the 101 response before onForceEnd closes it.
     */
    public void responseHeadersEnd(Call call, Response response) {
        if (call == null) {
            return;
        }

        String headers = getResponseHeaders(response);
        int code = getResponseCode(response);
        String contentType = getContentType(response);
        tracer.onResponseHeadersEnd(call, headers, code, contentType);

        if (isWebSocketUpgrade(response)) {
            tracer.onForceEnd(call);
        }
    }

    public void responseBodyStart(Call call) {
        if (call == null) {
            return;
        }

        tracer.onResponseBodyStart(call);
    }

    public void responseBodyEnd(Call call, long byteCount) {
        if (call == null) {
            return;
        }

        tracer.onResponseBodyEnd(call, byteCount);
    }

    public void callEnd(Call call) {
        if (call == null) {
            return;
        }

        tracer.onCallEnd(call);
    }

    public void callFailed(Call call, Throwable throwable) {
        if (call == null) {
            return;
        }

        tracer.onCallFailed(call, throwable);
    }

    /**
     * For a RouteException the first connect exception is reported instead of the wrapper; if that
     * accessor throws, for example a linkage error when the method does not exist,
     * getLastConnectException is tried, and if both throw the RouteException itself is reported.
     */
    public void encounterException(Call call, boolean ishandled, Throwable throwable) {
        if (call == null) {
            return;
        }

        Throwable finalExcept = throwable;
        if (throwable instanceof RouteException) {
            try {
                finalExcept = ((RouteException) throwable).getFirstConnectException();
            } catch (Throwable t) {
                try {
                    finalExcept = ((RouteException) throwable).getLastConnectException();
                } catch (Throwable ignore) {}
            }
        }

        tracer.onEncounterException(call, ishandled, finalExcept);
    }

    /**
     * Kept as a no-op; nothing is recorded.
     */
    @Deprecated
    public void onStartRequest(Call call, Request request) {
        // deprecated
    }

    /**
     * Returns null for a null call or when the tracer holds no record for the call.
     */
    public String getTraceId(Call call) {
        if (call == null) {
            return null;
        }

        NetworkMonitorRecord record = tracer.getRecord(call);
        if (record == null) {
            return null;
        }

        return record.getTraceId();
    }

    /**
     * Appends one OkHttp4TraceInterceptor to the end of the list unless one is already there, so
     * repeated calls add it only once; the same list object is mutated and returned, and a null
     * list is returned as null.
     */
    public List<Interceptor> addTraceInterceptor(List<Interceptor> interceptorList) {
        if (interceptorList == null) {
            return interceptorList;
        }

        for (Interceptor interceptor:interceptorList) {
            if (interceptor instanceof OkHttp4TraceInterceptor) {
                return interceptorList;
            }
        }

        interceptorList.add(new OkHttp4TraceInterceptor());
        return interceptorList;
    }

    /**
     * Holder-class idiom: the instance is created when the JVM initializes SingletonHolder, which
     * happens on the first getInstance call.
     */
    public static OkHttp4Interceptor getInstance() {
        return SingletonHolder.instance;
    }

    private OkHttp4Interceptor() { }

    /**
     * Reads the private forWebSocket field of the Call's runtime class reflectively; any failure,
     * such as the field not existing on that class, reports the call as not a WebSocket, so it can
     * still be traced.
     */
    private boolean isWebSocket(Call call) {
        try {
            Class<?> clazz = call.getClass();
            Field field = clazz.getDeclaredField("forWebSocket");
            field.setAccessible(true);
            return (boolean) field.get(call);
        } catch (Throwable t) {
            return false;
        }
    }

    private static class SingletonHolder {
        private static OkHttp4Interceptor instance = new OkHttp4Interceptor();
    }

    /**
     * Util.userAgent is tried first and Version.userAgent second, because referencing a static
     * field absent from the OkHttp library on the classpath throws a linkage error at run time; if
     * both fail the fixed "okhttp4/unknow" string is used.
     */
    private String getUserAgent() {
        try {
            return Util.userAgent;
        } catch (Throwable ignore) {
            try {
                return Version.userAgent;
            } catch (Throwable throwable) {
                return "okhttp4/unknow";
            }
        }
    }

    /**
     * Empty string when the request or URL is null or reading throws; callStart then passes that
     * empty string to shouldIntercept.
     */
    private String getRequestUrl(Call call) {
        try {
            Request request = call.request();
            if (request == null) {
                return "";
            }

            HttpUrl httpUrl = request.url();
            if (httpUrl == null) {
                return "";
            }

            return httpUrl.toString();
        } catch (Throwable e) {
            NetworkLog.warn(getClass().getSimpleName(), e.getMessage());
            return "";
        }
    }

    private String getCallMethod(Call call) {
        try {
            Request request = call.request();
            if (request == null) {
                return "";
            }
            return request.method();
        } catch (Throwable e) {
            NetworkLog.warn(getClass().getSimpleName(), e.getMessage());
            return "";
        }
    }

    private String getRequestMethod(Request request) {
        try {
            if (request == null) {
                return "";
            }
            return request.method();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    /**
     * javaName gives the JSSE name such as TLSv1.2; a null handshake or TLS version yields an
     * empty string.
     */
    private String getTlsVersion(Handshake handshake) {
        try {
            if (handshake == null) {
                return "";
            }

            TlsVersion tlsVersion = handshake.tlsVersion();
            if (tlsVersion == null) {
                return "";
            }

            return tlsVersion.javaName();
        } catch (Throwable e) {
            NetworkLog.warn(getClass().getSimpleName(), e.getMessage());
            return "";
        }
    }

    /**
     * Same result as getTlsVersion, but the handshake comes from the connection, and it is null
     * for a plain-text connection.
     */
    private String getHandshakeTlsVersion(Connection conn) {
        try {
            Handshake handshake = conn.handshake();
            if (handshake == null) {
                return "";
            }

            TlsVersion tlsVersion = handshake.tlsVersion();
            if (tlsVersion == null) {
                return "";
            }

            return tlsVersion.javaName();
        } catch (Throwable e) {
            NetworkLog.warn(getClass().getSimpleName(), e.getMessage());
            return "";
        }
    }

    private String getRequestHeaders(Request request) {
        try {
            if (request == null) {
                return "";
            }

            Headers headers = request.headers();
            if (headers == null) {
                return "";
            }

            return headers.toString();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    /**
     * True only for status 101 with an Upgrade header, looked up case-insensitively by name, whose
     * lowercased value contains websocket; "WebSocket" matches, while a 200, a null response (code
     * -1) or a missing header gives false.
     */
    private boolean isWebSocketUpgrade(Response response) {
        if (response == null || getResponseCode(response) != 101) {
            return false;
        }

        try {
            Headers headers = response.headers();
            if (headers == null) {
                return false;
            }

            String value = headers.get("upgrade");
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            if (value.toLowerCase().contains("websocket")) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return false;
        }
    }

    private String getResponseHeaders(Response response) {
        try {
            if (response == null) {
                return "";
            }

            Headers headers = response.headers();
            if (headers == null) {
                return "";
            }

            return headers.toString();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    private String getProtocolName(Protocol protocol) {
        try {
            if (protocol == null) {
                return "";
            }

            return protocol.name();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    private String getConnectionProtocol(Connection conn) {
        try {
            Protocol protocol = conn.protocol();
            if (protocol == null) {
                return "";
            }

            return protocol.name();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    /**
     * Returns what response.header gives, which is null when the header is absent; only a null
     * response or a thrown error yields an empty string.
     */
    private String getContentType(Response response) {
        try {
            if (response == null) {
                return "";
            }

            return response.header("Content-Type");
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    /**
     * -1 marks a missing response or an unreadable code and never equals 101, so
     * isWebSocketUpgrade treats it as no upgrade.
     */
    private int getResponseCode(Response response) {
        try {
            if (response == null) {
                return -1;
            }
            return response.code();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return -1;
        }
    }

    /**
     * Reports the URL of the route's Address, the connection's target, not the request's own URL.
     */
    private String getRouteUrl(Connection conn) {
        try {
            Route route = conn.route();
            if (route == null) {
                return "";
            }

            Address address = route.address();
            if (address == null) {
                return "";
            }

            HttpUrl url = address.url();
            if (url == null) {
                return "";
            }

            return url.toString();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }

    /**
     * Numeric IP text of the route's socket address; an unresolved InetSocketAddress has no
     * InetAddress and yields an empty string.
     */
    private String getRemoteAddress(Connection conn) {
        try {
            Route route = conn.route();
            if (route == null) {
                return "";
            }

            InetSocketAddress address = route.socketAddress();
            if (address == null) {
                return "";
            }

            InetAddress addr = address.getAddress();
            if (addr == null) {
                return "";
            }

            return addr.getHostAddress();
        } catch (Throwable t) {
            NetworkLog.warn(getClass().getSimpleName(), t.getMessage());
            return "";
        }
    }
}
