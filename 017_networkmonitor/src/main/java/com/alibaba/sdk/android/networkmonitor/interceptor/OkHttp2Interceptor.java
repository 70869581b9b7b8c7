/*
 * Turns OkHttp 2 network events into calls on a LifecycleMonitorCache keyed by Call, reached
 * through one process-wide instance from getInstance. callStart reads the Call's request by
 * reflection and passes it to tracer.onCallStart only when FilterHandler.shouldIntercept accepts
 * the URL. Connection details come from the Route, Protocol and Handshake, and the base URL is
 * rebuilt from the Address by buildBaseUrl, resolvePort and defaultPort. getTraceId reads the
 * trace id of the record for the bound call. addTraceInterceptor puts at most one
 * TraceIdInterceptor into an interceptor list.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorRecord;
import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;
import com.squareup.okhttp.Address;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Connection;
import com.squareup.okhttp.Handshake;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Route;
import com.squareup.okhttp.internal.io.RealConnection;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Turns OkHttp 2 lifecycle hooks into tracer events. Apart from callStart, every hook reports
 * against the call that setCall bound to the current thread, and does nothing when no call is
 * bound or it has been collected.
 */
public class OkHttp2Interceptor {

    /**
     * Static, so each thread holds at most one bound Call for the whole process. The WeakReference
     * keeps this slot from holding the Call alive. Once the Call is collected, getCurrentCall
     * yields null and every per-call hook is skipped.
     */
    private static ThreadLocal<WeakReference<Call>> currentCall = new ThreadLocal<WeakReference<Call>>();

    /**
     * The tracer's only customization is the tag it reports. Because the instance is a singleton,
     * every hook shares this one cache.
     */
    private LifecycleMonitorCache<Call> tracer = new LifecycleMonitorCache<Call>() {
        @Override
        protected String getTag() {
            return "OkHttp2Interceptor";
        }
    };

    private OkHttp2Interceptor() {}    
    
    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class. Class
     * initialization makes that creation happen once, even with concurrent callers.
     */
    private static class InstanceHolder {
    	private static OkHttp2Interceptor instance = new OkHttp2Interceptor();
    }
    public static OkHttp2Interceptor getInstance() {
        return InstanceHolder.instance;
    }    

    /**
     * Returns null both when setCall never ran on this thread and when the bound Call has been
     * garbage collected.
     */
    private Call getCurrentCall() {
        WeakReference<Call> callReference = currentCall.get();
        if(callReference != null) {
            return callReference.get();
        }
        return null;
    }

    /**
     * A null call is ignored, so any earlier binding for this thread stays in place; otherwise the
     * new call replaces it.
     */
    public void setCall(Call call) {
        if(call == null) {
            return;
        }
        WeakReference<Call> callReference = new WeakReference<Call>(call);
        currentCall.set(callReference);
    }

    public void callStart(Call call) {
        callStart(call, false);
    }

    /**
     * WebSocket calls are skipped, as are calls whose URL the filter rejects. When the request
     * cannot be read, url and method stay empty and the empty URL still goes to the filter.
     */
    public void callStart(Call call, boolean isWebSocket) {
        if(call == null || isWebSocket) {
            return;
        }

        String url = "";
        String method = "";
        // Read by reflection from a field of Call; getOriginalRequest tries two field names.
        Request request = getOriginalRequest(call);
        if(request != null) {
            url = request.urlString();
            method = request.method();
        }

        boolean hasRKey = FilterHandler.getInstance().shouldIntercept(url);
        if(hasRKey) {
            // The user agent is looked up again by reflection, in getUserAgent, on each accepted
            // start.
            tracer.onCallStart(call, url, getUserAgent(), method);
        }
    }
    
    /**
     * OkHttp无dns检测到dns事件
     * 
     * @param host 请求host
     * 
     */
    public void dnsStart(String host) {
    	Call call = getCurrentCall();
    	if(call == null) {
    		return;
    	}
    	
    	tracer.onDnsStart(call, host);
    }
    
    /**
     * 解析完成后的回调
     * 
     * @param host 域名
     * @param ips  解析后的地址
     */
    public void dnsEnd(String host, List<InetAddress> ips) {
        Call call = getCurrentCall();
        // A null or empty address list sends no DNS end event.
        if(call == null || ips == null || ips.isEmpty()) {
            return;
        }
        tracer.onDnsEnd(call, host, ips);
    }
    
    /**
     * 解析完成后的回调（数组形式的地址）
     * 
     * @param host 域名
     * @param ips  解析后的地址
     */
    public void dnsEnd(String host, InetAddress[] ips) {
    	Call call = getCurrentCall();
        if(call == null || ips == null || ips.length == 0) {
            return;
        }
        // Same checks as the list form. The array is copied element by element into a new
        // ArrayList so both overloads hand the tracer the same list type; for example, two
        // addresses give a two-element list.
        List<InetAddress> inetAddressList = new ArrayList<InetAddress>();
        for(int i = 0; i != ips.length; i++) {
        	inetAddressList.add(ips[i]);
        }
        tracer.onDnsEnd(call, host, inetAddressList);
    }
    
    /**
     * TCP连接建立成功回调
     * 
     * @param connection 一次HTTP请求连接
     */
    public void connectionAcquired(RealConnection connection) {
    	Call call = getCurrentCall();
    	if(call == null || connection == null) {
    		return;
    	}

    	String baseUrl = "";
    	String ip = "";
    	String protocol = "";
    	String tlsVersion = "";

    	// Each missing piece (Route, Address, socket address, Protocol or Handshake) leaves its
    	// string empty instead of skipping the event, so the tracer is still told with partial
    	// data.
    	Route route = connection.getRoute();
    	if(route != null) {
    		Address address = route.getAddress();
    		if(address != null) {
    			baseUrl = buildBaseUrl(address);
    		}

    		InetSocketAddress inetSocketAddress = route.getSocketAddress();
    		if(inetSocketAddress != null) {
    			InetAddress inetAddress = inetSocketAddress.getAddress();
    			if(inetAddress != null) {
    				ip = inetAddress.getHostAddress();
    			}
    		}
    	}

    	Protocol p = connection.getProtocol();
    	if(p != null) {
    		protocol = p.name();
    	}

    	Handshake handshake = connection.getHandshake();
    	if(handshake != null){
    		tlsVersion = handshake.cipherSuite();
    	}

    	// The connection's hashCode is passed along as its identifier.
    	tracer.onConnectionAcquired(call, baseUrl, ip, protocol, tlsVersion, connection.hashCode());
    }
    
    /**
     * 复用的连接开始建立回调
     * 
     * @param connection 复用的一次HTTP请求连接
     * @param request    当次请求原有的请求信息
     */
    public void connectionAcquired(Connection connection, Request request) {
    	onStartRequest(request);
    	
    	Call call = getCurrentCall();
    	if(call == null || connection == null) {
    		return;
    	}

    	String baseUrl = "";
    	String ip = "";
    	String protocol = "";
    	String tlsVersion = "";

    	// Same extraction as the RealConnection overload; only the parameter type differs.
    	Route route = connection.getRoute();
    	if(route != null) {
    		Address address = route.getAddress();
    		if(address != null) {
    			baseUrl = buildBaseUrl(address);
    		}

    		InetSocketAddress inetSocketAddress = route.getSocketAddress();
    		if(inetSocketAddress != null) {
    			InetAddress inetAddress = inetSocketAddress.getAddress();
    			if(inetAddress != null) {
    				ip = inetAddress.getHostAddress();
    			}
    		}
    	}

    	Protocol p = connection.getProtocol();
    	if(p != null) {
    		protocol = p.name();
    	}

    	Handshake handshake = connection.getHandshake();
    	if(handshake != null){
    		tlsVersion = handshake.cipherSuite();
    	}

    	tracer.onConnectionAcquired(call, baseUrl, ip, protocol, tlsVersion, connection.hashCode());
    }
    
    @Deprecated
    public void onStartRequest(Request request) {}
    
	/**
	 * socket连接开始
	 */
	public void connectStart(InetSocketAddress inetSocketAddress, Proxy proxy) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		tracer.onConnectStart(call, inetSocketAddress, proxy);
	}

	/**
	 * secureConnect开始
	 */
	public void secureConnectStart() {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		tracer.onSecureConnectStart(call);
	}
	
	/**
	 * secureConnect结束回调
	 * 
	 * @param handshakeSocket secureConnect内部使用的socket对象
	 */
	public void secureConnectEnd(Socket handshakeSocket) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		String tlsVersion = "";
		// Only an SSLSocket has a session. Any other socket, or null (instanceof is false for
		// null), reports an empty TLS version. The value is the session's protocol name, such as
		// TLSv1.2.
		if(handshakeSocket instanceof SSLSocket){
			SSLSession session = ((SSLSocket) handshakeSocket).getSession();
			if(session != null){
				tlsVersion = session.getProtocol();
			}
		}

		tracer.onSecureConnectEnd(call, tlsVersion);
	}
	
    /**
     * socket连接建立结束
     */
    public void connectEnd(InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        Call call = getCurrentCall();
        if(call == null) {
            return;
        }

        // Protocol enum name such as HTTP_1_1, or empty when the protocol is null.
        String p = "";
        if(protocol != null) {
            p = protocol.name();
        }
        tracer.onConnectEnd(call, inetSocketAddress, proxy, p);
    }
	
	/**
	 * 请求头开始回调
	 */
	public void requestHeadersStart(Request request) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		// An absent request still fires the event, with an empty method.
		String method = "";
		if(request != null) {
			method = request.method();
		}
		tracer.onRequestHeadersStart(call, method);
	}
	
	/**
	 * 请求头结束回调
	 */
	public void requestHeadersEnd(Request request) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		// Headers.toString gives one "name: value" line per header; an absent request or header
		// set sends an empty string.
		String headers = "";
		if(request != null) {
			Headers requestHeaders = request.headers();
			if(requestHeaders != null) {
				headers = requestHeaders.toString();
			}
		}

		tracer.onRequestHeadersEnd(call, headers);
	}
	
	/**
	 * 请求体开始回调
	 */
	public void requestBodyStart() {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		tracer.onRequestBodyStart(call);
	}
	
	/**
	 * 原始的请求内容长度
	 */
	public void setRequestBodyLength(long requestBodyLength) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		// Only the length is reported here; the end of the body is a separate call,
		// requestBodyEnd.
		tracer.onRequestBodyBytes(call, requestBodyLength);
	}
	
	/**
	 * 请求体结束回调
	 */
	public void requestBodyEnd() {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		tracer.onRequestBodyEnd(call);
	}
	
	/**
	 * 响应头开始回调
	 */
	public void responseHeadersStart() {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		tracer.onResponseHeadersStart(call);
	}
	
	/**
	 * 响应头结束回调
	 */
	public void responseHeadersEnd(Response response) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		String headers = "";
		// code starts at -1, so a missing response is reported as -1 with empty headers.
		// response.header returns null when there is no Content-Type, so contentType can reach the
		// tracer as null despite its empty default.
		int code = -1;
		String contentType = "";
		boolean isWebSocket = false;
		if(response != null) {
			code = response.code();
			Headers respHeaders = response.headers();
			if(respHeaders != null) {
				headers = respHeaders.toString();
				// A 101 response whose Upgrade header contains "websocket" in any letter case, for
				// example "WebSocket", is marked as a WebSocket upgrade. The header name lookup
				// itself is case-insensitive.
				if(code == 101){
					String upgrade = respHeaders.get("upgrade");
					if(!TextUtils.isEmpty(upgrade) && upgrade.toLowerCase().contains("websocket")){
						isWebSocket = true;
					}
				}
			}
			contentType = response.header("Content-Type");
		}
		tracer.onResponseHeadersEnd(call, headers, code, contentType);
		// Headers are recorded before the record is force-ended, so the 101 status and headers are
		// kept in it.
		if(isWebSocket){
			tracer.onForceEnd(call);
		}
	}
	
	/**
	 * 响应体开始回调
	 */
	public void responseBodyStart() {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		tracer.onResponseBodyStart(call);
	}
	
	/**
	 * 响应体原始长度
	 */
	public void responseBodyEnd(int responseBodyLength) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}
		
		// The length arrives as an int, so this hook can only report sizes up to
		// Integer.MAX_VALUE.
		tracer.onResponseBodyEnd(call, responseBodyLength);
	}
	
	public void callEnd() {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		tracer.onCallEnd(call);
	}
	
	/**
	 * 请求失败回调
	 */
	public void callFailed(Throwable throwable) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		tracer.onCallFailed(call, throwable);
	}
	
	/**
	 * 请求重定向回调
	 */
	public void followUp(Request followUp) {
		Call call = getCurrentCall();
		if(call == null) {
			return;
		}

		// Only whether a follow-up exists is passed: false for a null followUp, true otherwise.
		tracer.onFollowUp(call, followUp != null);
	}
    
    /**
     * Returns null when no call is bound to this thread or the tracer has no record for the bound
     * call.
     */
    public String getTraceId() {
        Call call = getCurrentCall();
        if(call == null) {
            return null;
        }
        NetworkMonitorRecord networkMonitorRecord = tracer.getRecord(call);
        if(networkMonitorRecord == null) {
            return null;
        }
        return networkMonitorRecord.getTraceId();
    }
    
    /**
     * Returns early if a TraceIdInterceptor is already present, so repeated calls add at most one.
     * The given list is changed in place and must be mutable.
     */
    public void addTraceInterceptor(List<Interceptor> interceptors) {
        if(interceptors == null) {
            return;
        }
        for(Interceptor interceptor : interceptors) {
            if(interceptor instanceof TraceIdInterceptor) {
                return;
            }
        }
        interceptors.add(new TraceIdInterceptor());
    }
    
    /**
     * Looks the field up on Call.class itself, trying "originalRequest" first and "request"
     * second. Returns null if neither field exists or reading it fails.
     */
    private Request getOriginalRequest(Call call) {
		Field field = null;
		try {
			field = Call.class.getDeclaredField("originalRequest");
		} catch (NoSuchFieldException e1) {
			try {
				field = Call.class.getDeclaredField("request");
			} catch (NoSuchFieldException e2) {
				e2.printStackTrace();
			}
		}
		if(field == null) {
			return null;
		} else {
			field.setAccessible(true);
			try {
				return (Request)field.get(call);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
    
    private String buildBaseUrl(Address address) {
        StringBuilder result = new StringBuilder();

        String scheme = address.getSslSocketFactory() != null ? "https" : "http";
        result.append(scheme).append("://");

        String host = address.getUriHost();
        int port = resolvePort(scheme, address.getUriPort());
        if(host.indexOf(':') != -1) {
            // Host is an IPv6 address.
            result.append('[').append(host).append(']');
        } else {
            result.append(host);
        }

        if(port != defaultPort(scheme)) {
            result.append(':').append(port);
        }
        return result.toString();
    }

    /**
     * Only http and https have defaults, 80 and 443; any other scheme gives -1. A null scheme
     * throws NullPointerException from equals.
     */
    public static int defaultPort(String scheme) {
        if(scheme.equals("http")) {
            return 80;
        } else {
            return scheme.equals("https") ? 443 : -1;
        }
    }

    /**
     * -1 marks an undeclared port and falls back to the scheme default: (https, -1) gives 443,
     * while (http, 8080) stays 8080.
     */
    int resolvePort(String scheme, int declaredPort) {
        return declaredPort != -1 ? declaredPort : defaultPort(scheme);
    }
	
	/**
	 * Calls the static userAgent method of OkHttp's internal Version class by reflection. If the
	 * class or method is missing or the call fails, it returns "okhttp" plus version, that is
	 * "okhttp2".
	 */
	private String getUserAgent() {
        String version = "2";
        try {
            Class<?> versionClass = Class.forName("com.squareup.okhttp.internal.Version");
            Method method = versionClass.getDeclaredMethod("userAgent");
            return (String)method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return "okhttp" + version;
    }
}
