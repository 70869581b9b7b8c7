/*
 * Collects the measurements of one network request and serialises them to JSON. The constructor
 * stamps the wall-clock start time and a new trace id. Callers then fill the record through
 * setters and add methods while the request runs, and toString produces the report. Every
 * phase-timestamp setter except setCallEnd also records its value in lastTimestamp, so that field
 * follows the most recently reported phase. Byte counters accumulate body bytes and string lengths
 * separately, and the two are summed only at serialisation.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.text.TextUtils;

import com.alibaba.sdk.android.networkmonitor.metrics.Event;
import com.alibaba.sdk.android.networkmonitor.utils.TraceIdGenerator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于记录网络监控数据。
 */
public class NetworkMonitorRecord {

    /**
     * Wall-clock milliseconds at construction; serialised as "time". It is separate from the phase
     * timestamps, whose units come from the caller.
     */
    private long startTime;
    private String traceId;
    private String destinationIp;
    private String url;
    /**
     * Set only by updateUrl, to the URL that was current before the latest change.
     */
    private String originUrl;
    private String networkProtocolName;
    private String tlsVersion;
    private String networkLib;
    /**
     * Stays 0 until setHttpCode is called, and is then serialised as 0.
     */
    private int httpCode;
    private String method;
    private String contentType;
    private boolean succeeded = false;
    private long requestBodyBytes = 0;
    /**
     * Sums the byte lengths of strings passed to addRequestString; upsize adds it to
     * requestBodyBytes.
     */
    private long requestStringBytes = 0;
    private long responseBodyBytes = 0;
    private long responseStringBytes = 0;
    /**
     * When non-null, serialised as its full stack trace text under "error".
     */
    private Throwable error;

    /**
     * Phase timestamps default to 0 and are serialised exactly as the caller supplied them; unset
     * phases appear as 0.
     */
    private long fetchStart;
    private long domainLookupStart;
    private long domainLookupEnd;
    private long connectStart;
    private long secureConnectionStart;
    private long secureConnectionEnd;
    private long connectEnd;
    private long requestHeadersStart;
    private long requestHeadersEnd;
    private long requestBodyStart;
    private long requestBodyEnd;
    private long responseHeadersStart;
    private long responseHeadersEnd;
    private long responseBodyStart;
    private long responseBodyEnd;
    private long callEnd;
    /**
     * Created on the first accepted event, so it stays null when none is added.
     */
    private List<Event> events;
    /**
     * Holds the value passed to the most recent phase setter, which is not necessarily the largest
     * value if setters are called out of order.
     */
    private long lastTimestamp;

    public NetworkMonitorRecord() {
        this.startTime = System.currentTimeMillis();
        this.traceId = TraceIdGenerator.generate();
    }

    /**
     * Prints the trace, including any causes, into an in-memory writer and returns the text; the
     * finally closes the PrintWriter even if printing fails.
     */
    public static String stackTraceToString(Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        try {
            throwable.printStackTrace(pw);
            return sw.toString();
        } finally {
            pw.close();
        }
    }

    /**
     * Writes all sixteen timing fields on every call, including those still 0.
     */
    private JSONObject toPerformanceJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fetchStart", fetchStart);
        json.put("domainLookupStart", domainLookupStart);
        json.put("domainLookupEnd", domainLookupEnd);
        json.put("connectStart", connectStart);
        json.put("secureConnectionStart", secureConnectionStart);
        json.put("secureConnectionEnd", secureConnectionEnd);
        json.put("connectEnd", connectEnd);
        json.put("requestHeadersStart", requestHeadersStart);
        json.put("requestHeadersEnd", requestHeadersEnd);
        json.put("requestBodyStart", requestBodyStart);
        json.put("requestBodyEnd", requestBodyEnd);
        json.put("responseHeadersStart", responseHeadersStart);
        json.put("responseHeadersEnd", responseHeadersEnd);
        json.put("responseBodyStart", responseBodyStart);
        json.put("responseBodyEnd", responseBodyEnd);
        json.put("callEnd", callEnd);
        return json;
    }

    /**
     * Expects events to be non-null; toString calls it only when the list has entries.
     */
    private JSONArray toEventsJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Event e : events) {
            array.put(e.toJson());
        }
        return array;
    }

    /**
     * 获取TraceId。
     */
    public String getTraceId() {
        return traceId;
    }


    /**
     * 设置Url。
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 如果{@code url}和原始设置的{@link #url}不一样，则会更新。
     *
     * @return 如果{@code url}发生变化，则返回true，否则返回false。
     */
    public boolean updateUrl(String url) {
        // TextUtils.equals treats two nulls as equal, so updateUrl(null) while url is null returns
        // false and changes nothing.
        if (TextUtils.equals(this.url, url)) {
            return false;
        }
        // Each change overwrites originUrl. For example, setUrl("a") then updateUrl("b") gives
        // originUrl "a"; a further updateUrl("c") makes originUrl "b".
        this.originUrl = this.url;
        this.url = url;
        return true;
    }

    /**
     * 设置目标IP。
     */
    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    /**
     * 设置Tls版本。
     */
    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    /**
     * 设置网络协议。
     */
    public void setNetworkProtocolName(String networkProtocolName) {
        this.networkProtocolName = networkProtocolName;
    }

    /**
     * 设置网络请求库。
     */
    public void setNetworkLib(String networkLib) {
        this.networkLib = networkLib;
    }

    /**
     * 设置请求的方法名称。
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * 设置响应的内容类型。
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 设置开始域名解析的时间。
     */
    public void setDomainLookupStart(long domainLookupStart) {
        this.domainLookupStart = domainLookupStart;
        // Every phase setter below follows this pattern of storing the phase value and updating
        // lastTimestamp.
        this.lastTimestamp = domainLookupStart;
    }

    /**
     * 设置请求是否成功。
     */
    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    /**
     * 获取请求是否成功。
     */
    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * 获取最近一次更新的时间戳。
     */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * 设置结束域名解析的时间。
     */
    public void setDomainLookupEnd(long domainLookupEnd) {
        this.domainLookupEnd = domainLookupEnd;
        this.lastTimestamp = domainLookupEnd;
    }

    /**
     * 设置开始获取的时间。
     */
    public void setFetchStart(long fetchStart) {
        this.fetchStart = fetchStart;
        this.lastTimestamp = fetchStart;
    }

    /**
     * 设置开始连接的时间。
     */
    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
        this.lastTimestamp = connectStart;
    }

    /**
     * 设置开始安全连接的时间。
     */
    public void setSecureConnectionStart(long secureConnectionStart) {
        this.secureConnectionStart = secureConnectionStart;
        this.lastTimestamp = secureConnectionStart;
    }

    /**
     * 设置结束安全连接的时间。
     */
    public void setSecureConnectionEnd(long secureConnectionEnd) {
        this.secureConnectionEnd = secureConnectionEnd;
        this.lastTimestamp = secureConnectionEnd;
    }

    /**
     * 设置结束连接的时间。
     */
    public void setConnectEnd(long connectEnd) {
        this.connectEnd = connectEnd;
        this.lastTimestamp = connectEnd;
    }

    /**
     * 设置开始发送请求头的时间。
     */
    public void setRequestHeadersStart(long requestHeadersStart) {
        this.requestHeadersStart = requestHeadersStart;
        this.lastTimestamp = requestHeadersStart;
    }

    /**
     * 设置结束发送请求头的时间。
     */
    public void setRequestHeadersEnd(long requestHeadersEnd) {
        this.requestHeadersEnd = requestHeadersEnd;
        this.lastTimestamp = requestHeadersEnd;
    }

    /**
     * 设置开始发送请求体的时间。
     */
    public void setRequestBodyStart(long requestBodyStart) {
        this.requestBodyStart = requestBodyStart;
        this.lastTimestamp = requestBodyStart;
    }

    /**
     * 设置结束发送请求体的时间。
     */
    public void setRequestBodyEnd(long requestBodyEnd) {
        this.requestBodyEnd = requestBodyEnd;
        this.lastTimestamp = requestBodyEnd;
    }

    /**
     * 设置开始接收响应头的时间。
     */
    public void setResponseHeadersStart(long responseHeadersStart) {
        this.responseHeadersStart = responseHeadersStart;
        this.lastTimestamp = responseHeadersStart;
    }

    /**
     * 设置结束接收响应头的时间。
     */
    public void setResponseHeadersEnd(long responseHeadersEnd) {
        this.responseHeadersEnd = responseHeadersEnd;
        this.lastTimestamp = responseHeadersEnd;
    }

    /**
     * 设置开始接收响应体的时间。
     */
    public void setResponseBodyStart(long responseBodyStart) {
        this.responseBodyStart = responseBodyStart;
        this.lastTimestamp = responseBodyStart;
    }

    /**
     * 设置结束接收响应体的时间。
     */
    public void setResponseBodyEnd(long responseBodyEnd) {
        this.responseBodyEnd = responseBodyEnd;
        this.lastTimestamp = responseBodyEnd;
    }

    /**
     * 设置结束整个请求的时间。
     */
    public void setCallEnd(long callEnd) {
        // Unlike the phase setters, this leaves lastTimestamp unchanged.
        this.callEnd = callEnd;
    }

    /**
     * 增加请求文字长度。
     */
    public void addRequestString(String requestString) {
        if (!TextUtils.isEmpty(requestString)) {
            // Counts bytes in the platform default charset, so "abc" adds 3; null and empty
            // strings are skipped.
            requestStringBytes += requestString.getBytes().length;
        }
    }

    /**
     * 增加请求体长度。
     */
    public void addRequestBodyBytes(long requestBodyBytes) {
        // Zero or negative counts are ignored, so adding -1 leaves the total unchanged.
        if (requestBodyBytes > 0) {
            this.requestBodyBytes += requestBodyBytes;
        }
    }

    /**
     * 获取请求体长度。
     */
    public long getRequestBodyBytes() {
        return requestBodyBytes;
    }

    /**
     * 增加响应文字长度。
     */
    public void addResponseString(String responseString) {
        if (!TextUtils.isEmpty(responseString)) {
            responseStringBytes += responseString.getBytes().length;
        }
    }

    /**
     * 设置Http响应码。
     */
    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * 增加响应体长度。
     */
    public void addResponseBodyBytes(long responseBodyBytes) {
        if (responseBodyBytes > 0) {
            this.responseBodyBytes += responseBodyBytes;
        }
    }

    /**
     * 设置请求过程中的异常。
     */
    public void setError(Throwable error) {
        this.error = error;
    }

    /**
     * 增加事件。
     */
    public void addEvent(Event event) {
        // Null events and events without a name are dropped.
        if (event != null && event.hasEventName()) {
            if (this.events == null) {
                this.events = new ArrayList<>();
            }
            this.events.add(event);
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("traceId", traceId);
            // Always an empty string.
            json.put("originIP", "");
            json.put("destinationIP", destinationIp);
            json.put("url", url);
            // Written only after updateUrl has changed the URL to a different value.
            if (!TextUtils.isEmpty(originUrl)) {
                json.put("originUrl", originUrl);
            }
            json.put("networkLib", this.networkLib);
            json.put("httpCode", httpCode);
            // org.json drops a key whose value is null, so unset string fields such as method are
            // absent from the output.
            json.put("method", method);
            json.put("version", "1.0.0");
            json.put("sdkVersion", "1.6.0");
            json.put("contentType", contentType);
            json.put("networkProtocolName", networkProtocolName);
            json.put("tlsVersion", tlsVersion);
            // Sums both request counters. For example, 100 body bytes plus a 20-byte request
            // string gives an upsize of 120.
            json.put("upsize", requestBodyBytes + requestStringBytes);
            json.put("downsize", responseBodyBytes + responseStringBytes);
            json.put("time", startTime);
            json.put("performance", toPerformanceJson());
            // Omitted when no event was added.
            if (events != null && !events.isEmpty()) {
                json.put("events", toEventsJson());
            }
            if (error != null) {
                // The stack text is wrapped in its own object, as {"stack": ...}.
                JSONObject errorJson = new JSONObject();
                errorJson.put("stack", stackTraceToString(error));
                json.put("error", errorJson);
            }
        } catch (JSONException e) {

        }
        // If a put throws JSONException, the exception is dropped and the fields added so far are
        // still returned.
        return json.toString();
    }
}
