/*
 * Builds one timing record per network call from lifecycle callbacks and sends it when the call
 * finishes. Each public hook reads SystemClock.elapsedRealtime() on the caller's thread. It then
 * posts the record update to the handler from BizHandler, so records are created, read and changed
 * on that handler rather than on the network library's threads. onCallStart creates and stores the
 * record keyed by the call object, the intermediate hooks look it up and add a phase timestamp
 * plus an Event, and onCallEnd, onCallFailed and onForceEnd remove it and pass it to reportRecord.
 * A hook that finds no stored record for its call does nothing except, for onCallStart, create
 * one.
 */
package com.alibaba.sdk.android.networkmonitor.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManager;
import com.alibaba.sdk.android.networkmonitor.NetworkMonitorManagerImpl;
import com.alibaba.sdk.android.networkmonitor.NetworkMonitorRecord;
import com.alibaba.sdk.android.networkmonitor.metrics.ByteCountEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.ConnectionAcquiredEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.ConnectEndEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.ConnectFailedEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.ConnectStartEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.ConnectReleasedEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.DnsEndEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.DnsStartEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.Event;
import com.alibaba.sdk.android.networkmonitor.metrics.ExceptionEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.HeadersEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.RequestHeadersStartEvent;
import com.alibaba.sdk.android.networkmonitor.metrics.SecureConnectEndEvent;
import com.alibaba.sdk.android.networkmonitor.utils.BizHandler;
import com.alibaba.sdk.android.networkmonitor.utils.NetworkLog;
import com.ut.device.UTDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic over C, the object a network library uses to identify one call; subclasses decide how C
 * maps to its NetworkMonitorRecord through the abstract store, get and remove methods.
 */
public abstract class NetworkEventReporter<C> {

    /**
     * Guards the periodic cleanup chain so that only the first onCallStart task to run starts it,
     * however many calls begin.
     */
    private final AtomicBoolean cleanUpScheduled = new AtomicBoolean(false);
    /**
     * Runs cleanUp and then posts itself again with the same delay of 5 * 60 * 1000 = 300000 ms,
     * so once scheduled it repeats every five minutes; nothing in this class removes it from the
     * handler.
     */
    private final Runnable cleanUpTask = new Runnable() {
        @Override
        public void run() {
            NetworkLog.debug("InterceptorHelper", "clean up starting");
            cleanUp();
            BizHandler.getInstance().getHandler().postDelayed(cleanUpTask, 5 * 60 * 1000);
        }
    };

    /**
     * Log tag passed to every debug and info line this class writes.
     */
    protected abstract String getTag();

    /**
     * Returns the record stored for the call, or null when none is stored; each intermediate hook
     * skips its whole update on null.
     */
    protected abstract NetworkMonitorRecord getRecord(C c);

    /**
     * Invoked by cleanUpTask on the BizHandler handler every five minutes after the first call
     * start; what it evicts is decided by the subclass.
     */
    protected abstract void cleanUp();

    /**
     * Called from onCallStart with a newly built record already holding the start time, url,
     * library name, method and fetchStart event.
     */
    protected abstract void storeRecord(C c, NetworkMonitorRecord networkMonitorRecord);

    /**
     * Detaches and returns the call's record; the terminal hooks end and report only when this
     * returns non-null.
     */
    protected abstract NetworkMonitorRecord removeRecord(C c);

    /**
     * Gives the numeric IP text of a socket address, or null when the address is null or
     * unresolved, since InetSocketAddress.getAddress() returns null for an unresolved address.
     */
    private String resolveHostAddress(InetSocketAddress address) {
        if (address != null) {
            InetAddress inetAddress = address.getAddress();
            if (inetAddress != null) {
                return inetAddress.getHostAddress();
            }
        }
        return null;
    }

    /**
     * Begins tracking a call; every later hook for the same C depends on the record stored here,
     * so events posted before this task runs find nothing.
     */
    public void onCallStart(final C c, final String url, final String networkLib, final String method) {
        // Taken before posting so the time reflects when the library fired the callback, not when
        // the handler ran the task; every hook below that records a time follows the same pattern.
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkLog.debug(getTag(), "callStart: call = " + c.toString());
                NetworkMonitorRecord record = new NetworkMonitorRecord();
                record.setFetchStart(startTime);
                record.setUrl(url);
                record.setNetworkLib(networkLib);
                record.setMethod(method);
                record.addEvent(new Event("fetchStart", startTime));
                storeRecord(c, record);
                // compareAndSet turns false into true only once, so only the first call start
                // schedules cleanUpTask; after that the task reschedules itself.
                if (cleanUpScheduled.compareAndSet(false, true)) {
                    BizHandler.getInstance().getHandler().postDelayed(cleanUpTask, 5 * 60 * 1000);
                }
            }
        });
    }

    /**
     * Replaces the URL of an already started call; an empty or null url returns before anything is
     * posted, a call without a record is ignored, and the boolean from updateUrl is only logged.
     */
    public void correctRequest(final C call, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(call);
                if (null != record) {
                    boolean corrected = record.updateUrl(url);
                    NetworkLog.debug(getTag(), "correctRequest: call = " + call.toString() + ", corrected = " + corrected);
                }
            }
        });
    }

    /**
     * Marks the DNS lookup start time and keeps the queried domain in a DnsStartEvent.
     */
    public void onDnsStart(final C c, final String domainName) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setDomainLookupStart(startTime);
                    DnsStartEvent event = new DnsStartEvent(startTime);
                    event.setDomain(domainName);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "dnsStart: call = " + c.toString() + ", domainName = " + domainName);
                }
            }
        });
    }

    /**
     * Stores the lookup end time and the resolved address list in a DnsEndEvent; the log line
     * calls ipAddresses.size(), so the list must be non-null for the task to finish.
     */
    public void onDnsEnd(final C c, final String domainName, final List<InetAddress> ipAddresses) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setDomainLookupEnd(startTime);
                    DnsEndEvent event = new DnsEndEvent(startTime);
                    event.setDomain(domainName);
                    event.setDnsIps(ipAddresses);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "dnsEnd: call = " + c.toString() + ", domainName = " + domainName + ", ip num = " + ipAddresses.size());
                }
            }
        });
    }

    /**
     * Records the connect start time and keeps the raw socket address and proxy on the event, even
     * when they are null.
     */
    public void onConnectStart(final C c, final InetSocketAddress inetSocketAddress, final Proxy proxy) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setConnectStart(startTime);
                    // Same checks as resolveHostAddress: a null or unresolved address leaves the
                    // record's destination IP unchanged.
                    if (null != inetSocketAddress) {
                        InetAddress inetAddress = inetSocketAddress.getAddress();
                        if (null != inetAddress) {
                            record.setDestinationIp(inetAddress.getHostAddress());
                        }
                    }
                    ConnectStartEvent event = new ConnectStartEvent(startTime);
                    event.setRemoteAddress(inetSocketAddress);
                    event.setProxy(proxy);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "connectStart: call = " + c.toString() + ", inetSocketAddress = "
                        + (inetSocketAddress == null ? "null" : inetSocketAddress.getAddress()) + ", proxy = " + (proxy == null ? "null" : proxy.toString()));
                }
            }
        });
    }

    public void onSecureConnectStart(final C c) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setSecureConnectionStart(startTime);
                    record.addEvent(new Event("secureConnectionStart", startTime));
                    NetworkLog.debug(getTag(), "secureConnectStart: call = " + c.toString());
                }
            }
        });
    }

    public void onSecureConnectEnd(final C c, final String tlsVersion) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setSecureConnectionEnd(startTime);
                    SecureConnectEndEvent event = new SecureConnectEndEvent(startTime);
                    event.setTlsVersion(tlsVersion);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "secureConnectEnd: call = " + c.toString() + ", tlsVersion = " + tlsVersion);
                }
            }
        });
    }

    /**
     * Closes the connect phase; the protocol also becomes the record's protocol name, but only
     * when non-null, so an earlier value survives a null argument.
     */
    public void onConnectEnd(final C c, final InetSocketAddress inetSocketAddress, final Proxy proxy, final String protocol) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setConnectEnd(startTime);
                    // Only the record field is guarded; the event below stores the protocol even
                    // when it is null.
                    if (null != protocol) {
                        record.setNetworkProtocolName(protocol);
                    }
                    ConnectEndEvent event = new ConnectEndEvent(startTime);
                    event.setRemoteAddress(inetSocketAddress);
                    event.setProtocolName(protocol);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "connectEnd: call = " + c.toString() + ", protocol = " + protocol);
                }
            }
        });
    }

    /**
     * A failed attempt adds only an event with the protocol, the resolved IP or null, and the
     * IOException; no phase time is written, so the record keeps connectStart without a connectEnd
     * from this attempt.
     */
    public void onConnectFailed(final C c, final InetSocketAddress inetSocketAddress, final Proxy proxy, final String protocol, final IOException ioe) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    ConnectFailedEvent event = new ConnectFailedEvent(startTime);
                    event.setProtocolName(protocol);
                    event.setIp(resolveHostAddress(inetSocketAddress));
                    event.setError(ioe);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "connectFailed: call = " + c.toString() + ", protocol = " + protocol);
                }
            }
        });
    }

    /**
     * Copies the destination IP, protocol and TLS version onto the record without null checks, so
     * null arguments overwrite values set earlier by onConnectStart or onConnectEnd.
     */
    public void onConnectionAcquired(final C c, final String connectionUrl, final String destinationIp, final String protocol, final String tlsVersion, final int connection) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setDestinationIp(destinationIp);
                    record.setNetworkProtocolName(protocol);
                    record.setTlsVersion(tlsVersion);
                    ConnectionAcquiredEvent event = new ConnectionAcquiredEvent(startTime);
                    event.setUrl(connectionUrl);
                    event.setIp(destinationIp);
                    // The integer connection value goes only into the event, where
                    // onConnectionReleased can later log the matching value.
                    event.setConnection(connection);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "connectionAcquired: call = " + c.toString()
                        + ", connectionUrl = " + connectionUrl
                        + ", destinationIp = " + destinationIp
                        + ", protocol = " + protocol
                        + ", tlsVersion = " + tlsVersion
                        + ", connection = " + connection
                    );
                }
            }
        });
    }

    /**
     * Adds a connectReleased event carrying the connection value; no record field changes.
     */
    public void onConnectionReleased(final C c, final int connection) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    ConnectReleasedEvent event = new ConnectReleasedEvent("connectReleased", startTime);
                    event.setConnection(connection);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "connectionReleased: call = " + c.toString() + ", connection = " + connection);
                }
            }
        });
    }

    /**
     * Sets the request-headers start time; the detail string is stored on the event through
     * setMethod, not on the record.
     */
    public void onRequestHeadersStart(final C c, final String detail) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setRequestHeadersStart(startTime);
                    RequestHeadersStartEvent event = new RequestHeadersStartEvent(startTime);
                    event.setMethod(detail);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "requestHeadersStart: call = " + c.toString());
                }
            }
        });
    }

    /**
     * The header text goes both into the record's request string and into the requestHeadersEnd
     * event.
     */
    public void onRequestHeadersEnd(final C c, final String headers) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setRequestHeadersEnd(startTime);
                    record.addRequestString(headers);
                    HeadersEvent event = new HeadersEvent("requestHeadersEnd", startTime);
                    event.setHeaders(headers);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "requestHeadersEnd: call = " + c.toString() + ", headers: " + headers);
                }
            }
        });
    }

    public void onRequestBodyStart(final C c) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setRequestBodyStart(startTime);
                    record.addEvent(new Event("requestBodyStart", startTime));
                    NetworkLog.debug(getTag(), "requestBodyStart: call = " + c.toString());
                }
            }
        });
    }

    /**
     * Adds body bytes to the record's running total as they are reported; it records no time and
     * no event, and the one-argument onRequestBodyEnd reads that total back.
     */
    public void onRequestBodyBytes(final C c, final long byteCount) {
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.addRequestBodyBytes(byteCount);
                }
            }
        });
    }

    /**
     * Ends the body phase using the total already summed by onRequestBodyBytes, e.g. chunks of
     * 1024 and 512 bytes give an event body length of 1536.
     */
    public void onRequestBodyEnd(final C c) {
        final long timestamp = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    // Read inside the handler task, so it includes every byte count whose
                    // onRequestBodyBytes task has already run.
                    long byteCount = record.getRequestBodyBytes();
                    record.setRequestBodyEnd(timestamp);
                    ByteCountEvent event = new ByteCountEvent("requestBodyEnd", timestamp);
                    event.setBodyLength(byteCount);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "requestBodyEnd: call = " + c.toString() + ", byteCount = " + byteCount);
                }
            }
        });
    }

    /**
     * Variant that receives a count directly: byteCount is added to any total already summed by
     * onRequestBodyBytes, while the event carries only byteCount.
     */
    public void onRequestBodyEnd(final C c, final long byteCount) {
        final long timestamp = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setRequestBodyEnd(timestamp);
                    record.addRequestBodyBytes(byteCount);
                    ByteCountEvent event = new ByteCountEvent("requestBodyEnd", timestamp);
                    event.setBodyLength(byteCount);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "requestBodyEnd: call = " + c.toString() + ", byteCount = " + byteCount);
                }
            }
        });
    }

    public void onResponseHeadersStart(final C c) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setResponseHeadersStart(startTime);
                    record.addEvent(new Event("responseHeadersStart", startTime));
                    NetworkLog.debug(getTag(), "responseHeadersStart: call = " + c.toString());
                }
            }
        });
    }

    /**
     * Stores the response header text, HTTP status and content type on the record, and the headers
     * and status on the responseHeadersEnd event.
     */
    public void onResponseHeadersEnd(final C c, final String headers, final int statusCode, final String contentType) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setResponseHeadersEnd(startTime);
                    record.addResponseString(headers);
                    record.setHttpCode(statusCode);
                    record.setContentType(contentType);
                    HeadersEvent event = new HeadersEvent("responseHeadersEnd", startTime);
                    event.setHeaders(headers);
                    event.setHttpCode(statusCode);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "responseHeadersEnd: call = " + c.toString() + ", headers = " + headers + ",code = " + statusCode);
                }
            }
        });
    }

    public void onResponseBodyStart(final C c) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setResponseBodyStart(startTime);
                    record.addEvent(new Event("responseBodyStart", startTime));
                    NetworkLog.debug(getTag(), "responseBodyStart: call = " + c.toString());
                }
            }
        });
    }

    /**
     * The byte count is added to the record's response total and also stored as the event's body
     * length.
     */
    public void onResponseBodyEnd(final C c, final long byteCount) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    record.setResponseBodyEnd(startTime);
                    record.addResponseBodyBytes(byteCount);
                    ByteCountEvent event = new ByteCountEvent("responseBodyEnd", startTime);
                    event.setBodyLength(byteCount);
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "responseBodyEnd: call = " + c.toString() + ", byteCount = " + byteCount);
                }
            }
        });
    }

    /**
     * Normal completion; the record is removed before the succeeded check, so a record marked
     * succeeded by onFollowUp leaves storage without being reported.
     */
    public void onCallEnd(final C c) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = removeRecord(c);
                if (record != null && !record.isSucceeded()) { // 只处理未标记为成功的记录
                    record.setCallEnd(startTime);
                    record.addEvent(new Event("callEnd", startTime));
                    NetworkLog.debug(getTag(), "callEnd: call = " + c.toString());
                    reportRecord(record);
                }
            }
        });
    }

    /**
     * Failure path: adds a callFailed event and stores the Throwable on the record; unlike
     * onCallEnd it reports whatever the succeeded flag holds.
     */
    public void onCallFailed(final C c, final Throwable error) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = removeRecord(c);
                if (null != record) {
                    record.setCallEnd(startTime);
                    record.addEvent(new Event("callFailed", startTime));
                    NetworkLog.debug(getTag(), "callFailed: call = " + c.toString() + ", exception = " + NetworkMonitorRecord.stackTraceToString(error));
                    record.setError(error);
                    reportRecord(record);
                }
            }
        });
    }

    /**
     * Writes the same callEnd time and event as onCallEnd but skips the succeeded check, so even a
     * record marked succeeded is reported.
     */
    public void onForceEnd(final C c) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = removeRecord(c);
                if (null != record) {
                    record.setCallEnd(startTime);
                    record.addEvent(new Event("callEnd", startTime));
                    NetworkLog.debug(getTag(), "forceEnd: call = " + c.toString());
                    reportRecord(record);
                }
            }
        });
    }

    /**
     * Adds an exception event holding only the message; the record stays stored, a null Throwable
     * adds nothing, and isLogic appears only in the log.
     */
    public void onEncounterException(final C c, final boolean isLogic, final Throwable e) {
        final long startTime = SystemClock.elapsedRealtime();
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (record != null && e != null) {
                    ExceptionEvent event = new ExceptionEvent(startTime);
                    event.setMsg(e.getMessage());
                    record.addEvent(event);
                    NetworkLog.debug(getTag(), "encounterException: call = " + c.toString() + ", exception = " + e.getMessage() + ", coverable = " + isLogic);
                }
            }
        });
    }

    /**
     * Sets the flag that onCallEnd checks: true makes onCallEnd drop the record unreported, while
     * onCallFailed and onForceEnd ignore the flag; no time is recorded.
     */
    public void onFollowUp(final C c, final boolean isSuccess) {
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkMonitorRecord record = getRecord(c);
                if (null != record) {
                    NetworkLog.debug(getTag(), "followUp: call = " + c.toString() + ", followUp = " + isSuccess);
                    record.setSucceeded(isSuccess);
                }
            }
        });
    }

    /**
     * Called by the terminal hooks inside their handler tasks; the record's toString output is
     * both the info-level log line and the payload sent.
     */
    protected void reportRecord(final NetworkMonitorRecord monitorRecord) {
        if (null == monitorRecord) {
            return;
        }
        try {
            String data = monitorRecord.toString();
            NetworkLog.info(getTag(), data);

            // The cast needs the manager singleton to be the Impl class; a ClassCastException,
            // like any other failure here, is caught below.
            NetworkMonitorManagerImpl mgr = (NetworkMonitorManagerImpl)NetworkMonitorManager.getInstance();
            // Sent with the current wall-clock time, unlike the elapsedRealtime phase times, plus
            // a fixed numeric code, the AliHANetwork name and a path built around the device
            // UTDID.
            mgr.getEmasSender()
                .send(System.currentTimeMillis(), null, 61004, "AliHANetwork", data
                    , "ALI_APM/" + UTDevice.getUtdid(mgr.getContext()) + "/monitor/procedure/network", null);
        } catch (Throwable e) {
            // A failure while serializing or sending is only logged at debug level; the record is
            // not retried and the handler task ends normally.
            NetworkLog.debug(getTag(), e.getMessage());
        }
    }
}
