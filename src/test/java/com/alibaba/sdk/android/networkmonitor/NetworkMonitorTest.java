/*
 * Robolectric tests for the process-wide network monitor. The class setup starts local servers and
 * registers this app id's URL rules. The tests then run in name order: the first checks that init
 * is refused and then succeeds, and the later ones reuse the same initialised monitor. The OkHttp
 * 2, 3 and 4 tests call the hook singletons by hand from interceptors or an EventListener.
 * reported() then waits on the monitor's handler thread, flushes the sender and polls the
 * analytics collector until it finds the JSON record for a URL, whose fields and event order are
 * asserted.
 */
package com.alibaba.sdk.android.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;
import com.alibaba.sdk.android.networkmonitor.interceptor.OkHttp2Interceptor;
import com.alibaba.sdk.android.networkmonitor.interceptor.OkHttp3Interceptor;
import com.alibaba.sdk.android.networkmonitor.interceptor.OkHttp4Interceptor;
import com.alibaba.sdk.android.networkmonitor.utils.BizHandler;
import com.alibaba.sdk.android.networkmonitor.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;
import standin.AnalyticsServer;
import standin.NetworkMonitorServer;
import standin.StandInServers;

/** The monitor is a one-shot singleton: the first test inits it, the others use it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkMonitorTest {

    private static final String APP_ID = "netmon-app";
    /**
     * Set once by servers() to the scheme, host and port of the monitor server; every test URL,
     * and the host passed to changeHost, is built from it.
     */
    private static String base;

    @BeforeClass
    public static void servers() throws Exception {
        StandInServers.startAll();
        URI address = StandInServers.address(NetworkMonitorServer.HOST);
        base = "http://" + address.getHost() + ":" + address.getPort();
        // Going by test f, a plain entry matches anywhere in a URL, while a slash-wrapped entry
        // must match the whole URL. So .../echo/rx/42 is monitored but .../echo/rx/42/more is not.
        // The second list holds the URLs that get a trace header.
        NetworkMonitorServer.setRules(APP_ID, Arrays.asList("/echo/monitored", "/.*/echo/rx/[0-9]+/"),
                Arrays.asList("/traced"));
    }

    /**
     * Carries no appSecret and no RSA key. Test a relies on that to see init refused, and
     * monitor() adds both.
     */
    private static NetworkMonitorManager.Config config() {
        return new NetworkMonitorManager.Config().context(RuntimeEnvironment.getApplication())
                .appId(APP_ID).appKey(StandInServers.setting("appKey")).appVersion("1.0");
    }

    private static NetworkMonitorManagerImpl monitor() throws Exception {
        NetworkMonitorManagerImpl monitor = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        if (!monitor.isInitialized()) {
            monitor.changeHost(base.substring("http://".length()));
            monitor.openHttp(true);
            monitor.init(config().appSecret(StandInServers.setting("appSecret")).rsaPublicKey("rsa-public-key"));
        }
        // Rules are fetched after init returns, so this polls up to 200 × 50 ms = 10 s for the
        // monitored path to be intercepted. On timeout it returns anyway and later assertions
        // fail.
        for (int i = 0; i < 200 && !FilterHandler.getInstance().shouldIntercept(base + "/echo/monitored"); i++) {
            Thread.sleep(50);
        }
        return monitor;
    }

    /** Waits until the monitor's thread has handled what the hooks posted so far. */
    private static void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so when this marker counts down, everything the hooks
        // posted before it has run.
        BizHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Fails the test if the handler thread is blocked for 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The record the collector received for url, after the sender's queue is flushed. */
    private static JSONObject reported(String url) throws Exception {
        // Draining first lets the hooks finish building their record before the flush sends the
        // queue to the collector.
        drain();
        NetworkMonitorManagerImpl monitor = monitor();
        monitor.getEmasSender().flush();
        // Polls up to 10 s, taking a fresh array snapshot of the collector's records on each pass.
        for (int i = 0; i < 200; i++) {
            for (Map<String, String> r : AnalyticsServer.records().toArray(new Map[0])) {
                // A record matches when arg1 is the network event name and the url field inside
                // the arg2 JSON equals the requested URL; the other records are skipped.
                if ("AliHANetwork".equals(r.get("arg1")) && url.equals(new JSONObject(r.get("arg2")).getString("url"))) {
                    assertEquals("61004", r.get("eventId"));
                    assertEquals("61004_AliHANetwork", r.get("businessKey"));
                    // arg3 must embed a 24-character id drawn from letters, digits, '-' and '_'.
                    assertTrue(r.get("arg3").matches("ALI_APM/[-_A-Za-z0-9]{24}/monitor/procedure/network"));
                    return new JSONObject(r.get("arg2"));
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not reported: " + url);
    }

    /**
     * Returns the event ids in their recorded order, so tests can assert the exact sequence of
     * hook calls. Throws JSONException if the record has no events array.
     */
    private static List<String> eventIds(JSONObject record) throws Exception {
        List<String> ids = new ArrayList<String>();
        JSONArray events = record.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void a_initIsRefusedWithoutRsaKeyThenFetchesTheSignedRules() throws Exception {
        final List<String> log = new CopyOnWriteArrayList<String>();
        // Prefixes each line with its level letter and tag, which is the form the assertions below
        // look for.
        Logger sink = new Logger() {
            public void logd(String tag, String msg) {
                log.add("d " + tag + " " + msg);
            }

            public void logw(String tag, String msg) {
                log.add("w " + tag + " " + msg);
            }

            public void logi(String tag, String msg) {
                log.add("i " + tag + " " + msg);
            }
        };
        NetworkMonitorManagerImpl monitor = (NetworkMonitorManagerImpl) NetworkMonitorManager.getInstance();
        monitor.addLogger(sink);
        // Without appSecret or an RSA key, init logs a warning and leaves the monitor
        // uninitialised, so monitor() can still init it.
        monitor.init(config());
        assertFalse(monitor.isInitialized());
        assertTrue(log.contains("w EmasNetwork.NetworkMonitorManager init network monitor failed. please check params."));

        monitor();
        assertTrue(log.contains("d EmasNetwork.NetworkMonitorManager init network monitor success. version=1.6.0"));
        assertTrue(FilterHandler.getInstance().shouldIntercept(base + "/echo/monitored"));
        String cached = "";
        // The fetched rules are also cached in the emas_network preferences under "filter". This
        // polls up to 100 × 50 ms for the cache to contain the rule.
        for (int i = 0; i < 100 && !cached.contains("/echo/monitored"); i++) {
            Thread.sleep(50);
            cached = monitor.getContext().getSharedPreferences("emas_network", 0).getString("filter", "");
        }
        assertTrue(new JSONObject(cached).getBoolean("success"));
        // Removed so that later tests do not keep logging into this list.
        monitor.removeLogger(sink);
    }

    @Test
    public void b_anOkHttp2CallIsReportedAndTraced() throws Exception {
        monitor();
        final OkHttp2Interceptor hooks = OkHttp2Interceptor.getInstance();
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        // Adding the trace interceptor twice leaves exactly one, as the size check below shows.
        hooks.addTraceInterceptor(client.interceptors());
        hooks.addTraceInterceptor(client.interceptors());
        assertEquals(1, client.interceptors().size());
        // This client gets no event callbacks, so the network interceptor fires the connection and
        // header hooks itself, around proceed.
        client.networkInterceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                hooks.connectionAcquired(chain.connection(), chain.request());
                hooks.requestHeadersStart(chain.request());
                hooks.requestHeadersEnd(chain.request());
                hooks.responseHeadersStart();
                com.squareup.okhttp.Response response = chain.proceed(chain.request());
                hooks.responseHeadersEnd(response);
                return response;
            }
        });
        String url = base + "/echo/monitored/traced/ok2";
        com.squareup.okhttp.Call call = client.newCall(new com.squareup.okhttp.Request.Builder().url(url).build());
        // setCall and callStart must come before execute; drain lets the handler finish what
        // callStart posted before the request runs.
        hooks.setCall(call);
        hooks.callStart(call);
        drain();
        com.squareup.okhttp.Response response = call.execute();
        hooks.responseBodyStart();
        String body = response.body().string();
        hooks.responseBodyEnd(body.length());
        hooks.callEnd();

        JSONObject record = reported(url);
        // The echo server returns the request headers in the body, so the trace header the
        // interceptor sent must equal the record's traceId.
        assertTrue(body.contains("Eagleeye-traceid: " + record.getString("traceId") + "\n"));
        assertEquals(200, record.getInt("httpCode"));
        assertEquals("GET", record.getString("method"));
        assertEquals("127.0.0.1", record.getString("destinationIP"));
        assertEquals("HTTP_1_1", record.getString("networkProtocolName"));
        assertTrue(record.getString("networkLib").startsWith("okhttp/2.7"));
        // The nine ids follow the exact order in which the hooks were called above.
        assertEquals(Arrays.asList("fetchStart", "connectAcquired", "requestHeadersStart", "requestHeadersEnd",
                "responseHeadersStart", "responseHeadersEnd", "responseBodyStart", "responseBodyEnd", "callEnd"),
                eventIds(record));
    }

    /** Forwards the client's events to the OkHttp 3 or the OkHttp 4 hooks, as a caller would. */
    private static okhttp3.OkHttpClient client(final boolean four) {
        final OkHttp3Interceptor three = OkHttp3Interceptor.getInstance();
        final OkHttp4Interceptor hooks = OkHttp4Interceptor.getInstance();
        // Each callback goes to one hook set, chosen by four. callStart also drains, so what it
        // posted is handled before the connection opens.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder().eventListener(new EventListener() {
            @Override
            public void callStart(Call call) {
                if (four) hooks.callStart(call); else three.callStart(call);
                try {
                    drain();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
                if (four) hooks.connectStart(call, address, proxy); else three.connectStart(call, address, proxy);
            }

            @Override
            public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
                if (four) hooks.connectEnd(call, address, proxy, protocol); else three.connectEnd(call, address, proxy, protocol);
            }

            @Override
            public void connectionAcquired(Call call, Connection connection) {
                if (four) hooks.connectionAcquired(call, connection); else three.connectionAcquired(call, connection);
            }

            @Override
            public void requestHeadersStart(Call call) {
                if (four) hooks.requestHeadersStart(call, call.request()); else three.requestHeadersStart(call, call.request());
            }

            @Override
            public void requestHeadersEnd(Call call, okhttp3.Request request) {
                if (four) hooks.requestHeadersEnd(call, request); else three.requestHeadersEnd(call, request);
            }

            // No responseHeadersStart or responseBodyStart override exists, so records from this
            // client lack those events.
            @Override
            public void responseHeadersEnd(Call call, Response response) {
                if (four) hooks.responseHeadersEnd(call, response); else three.responseHeadersEnd(call, response);
            }

            @Override
            public void responseBodyEnd(Call call, long byteCount) {
                if (four) hooks.responseBodyEnd(call, byteCount); else three.responseBodyEnd(call, byteCount);
            }

            @Override
            public void callEnd(Call call) {
                if (four) hooks.callEnd(call); else three.callEnd(call);
            }

            @Override
            public void callFailed(Call call, IOException e) {
                if (four) hooks.callFailed(call, e); else three.callFailed(call, e);
            }
        });
        // Only the OkHttp 4 client gets the trace interceptor. The duplicate add checks that a
        // second call leaves one entry.
        if (four) {
            hooks.addTraceInterceptor(builder.interceptors());
            hooks.addTraceInterceptor(builder.interceptors());
            assertEquals(1, builder.interceptors().size());
        }
        return builder.build();
    }

    private static String get(okhttp3.OkHttpClient client, String url) throws IOException {
        // try-with-resources closes the response after the body is read in full.
        try (Response response = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void c_anOkHttp3CallIsReportedAndAFailedOneWithItsError() throws Exception {
        monitor();
        okhttp3.OkHttpClient client = client(false);
        // /echo/rx/3 is monitored only through the slash-wrapped regex rule.
        String url = base + "/echo/rx/3";
        get(client, url);
        JSONObject record = reported(url);
        assertEquals(200, record.getInt("httpCode"));
        // networkLib names the okhttp3 library on the classpath, even though the OkHttp 3 hooks
        // were the ones called.
        assertTrue(record.getString("networkLib").startsWith("okhttp/4.12"));
        assertEquals(Arrays.asList("fetchStart", "connectStart", "connectEnd", "connectAcquired", "requestHeadersStart",
                "requestHeadersEnd", "responseHeadersEnd", "responseBodyEnd", "callEnd"), eventIds(record));

        // Nothing listens on port 1, so the connect fails. The path still contains
        // /echo/monitored, so the failure is recorded.
        String refused = "http://127.0.0.1:1/echo/monitored/refused";
        try {
            get(client, refused);
        } catch (IOException expected) {
        }
        JSONObject failed = reported(refused);
        // The record stops at callFailed after connectStart, and its error stack begins with the
        // exception class.
        assertEquals(Arrays.asList("fetchStart", "connectStart", "callFailed"), eventIds(failed));
        assertTrue(failed.getJSONObject("error").getString("stack").startsWith("java.net.ConnectException"));
    }

    @Test
    public void d_anOkHttp4CallIsReportedAndOneOutsideTheRulesIsNot() throws Exception {
        monitor();
        okhttp3.OkHttpClient client = client(true);
        String outside = base + "/echo/other/4";
        String url = base + "/echo/monitored/4";
        get(client, outside);
        get(client, url);
        JSONObject record = reported(url);
        assertEquals(200, record.getInt("httpCode"));
        assertEquals("text/plain", record.getString("contentType"));
        assertEquals(Arrays.asList("fetchStart", "connectAcquired", "requestHeadersStart",
                "requestHeadersEnd", "responseHeadersEnd", "responseBodyEnd", "callEnd"), eventIds(record));
        // Checks every collected record, so a record for the URL outside the rules would fail
        // here.
        for (Map<String, String> r : AnalyticsServer.records().toArray(new Map[0])) {
            assertFalse(r.get("arg2").contains("/echo/other/"));
        }
    }

    @Test
    public void e_aTracedOkHttp4UrlCarriesTheTraceIdAndAnUntracedOneDoesNot() throws Exception {
        monitor();
        okhttp3.OkHttpClient client = client(true);
        String url = base + "/echo/monitored/traced/4";
        String body = get(client, url);
        JSONObject record = reported(url);
        assertTrue(body.contains("Eagleeye-traceid: " + record.getString("traceId") + "\n"));
        // /echo/monitored/plain matches a monitor rule but not /traced, so no trace header is
        // sent.
        assertFalse(get(client, base + "/echo/monitored/plain").contains("Eagleeye-traceid"));
    }

    @Test
    public void f_rulesMatchBySubstringOrWholeRegexAndNeverTheCollector() throws Exception {
        FilterHandler rules = FilterHandler.getInstance();
        monitor();
        assertTrue(rules.shouldIntercept("https://a.example/echo/monitored?x=1"));
        assertTrue(rules.shouldIntercept("https://a.example/echo/rx/42"));
        assertFalse(rules.shouldIntercept("https://a.example/echo/rx/42/more"));
        assertFalse(rules.shouldIntercept("https://a.example/echo/rx/"));
        // The collector's own host is never intercepted, even when its path matches a rule.
        assertFalse(rules.shouldIntercept("https://adash-emas.cn-hangzhou.aliyuncs.com/echo/monitored"));
        assertTrue(rules.shouldTrace("https://a.example/traced"));
        // Tracing uses its own list: a monitored URL without /traced is not traced.
        assertFalse(rules.shouldTrace("https://a.example/echo/monitored"));
    }
}
