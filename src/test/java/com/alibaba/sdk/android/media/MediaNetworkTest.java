/*
 * Tests the media service's network layer under Robolectric. It covers HTTP DNS for uploads and
 * its fallback, analytics and daily log files for block uploads, network-state tracking, and
 * pushing earlier days' logs. Cases that need a singleton reset it by reflection first. @After
 * turns HTTP DNS off and clears the resolver's name for the upload host. network() swaps the
 * active network and broadcasts CONNECTIVITY_ACTION, which drives the receivers under test.
 * lastHit returns the newest analytics hit with a given arg1 label, and seen returns what the
 * upload server recorded for a path.
 */
package com.alibaba.sdk.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.alibaba.sdk.android.media.a.LogFileManager;
import com.alibaba.sdk.android.media.httpdns.HttpDNS;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.utils.NetState;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.ut.mini.UTAnalytics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.LogPushServer;
import standin.MediaHttpDnsServer;
import standin.MediaUploadServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MediaNetworkTest {

    private static final String HOST = "upload.media.aliyun.com";
    /**
     * ADDRESS is the answer the resolver server gives for HOST when no other address is set for
     * it.
     */
    private static final String ADDRESS = "127.0.0.1:18080";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @After
    public void localDns() {
        // Without this reset, later tests would inherit HTTP DNS being on, or the unreachable
        // address set in the fallback test.
        HttpDNS.setEnable(false);
        MediaHttpDnsServer.name(HOST, null, 0);
    }

    /** Robolectric keeps static fields from an earlier test's app: a process-wide part is set afresh. */
    private static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void freshHttpDns() throws Exception {
        set(HttpDNS.class, "INSTANCE", null);
        set(Class.forName("com.alibaba.sdk.android.media.httpdns.HttpDNSPolicy"), "Array_Down_Grading", new int[7]);
        HttpDNS.init(app);
        MediaService.enableHttpDNS();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 1000 rounds of pending main-looper work, each followed by a 10 ms sleep,
        // which is about ten seconds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static Map<String, String> lastHit(String label) {
        List<Map<String, String>> hits = UTAnalytics.getInstance().getTracker("ALBBMediaService").hits();
        synchronized (hits) {
            // Walks from the end so the newest hit with the label is returned, and holds the
            // list's lock while other threads may append to it.
            for (int i = hits.size() - 1; i >= 0; i--) {
                if (label.equals(hits.get(i).get("_field_arg1"))) {
                    return hits.get(i);
                }
            }
        }
        return null;
    }

    private static Map<?, ?> seen(String path) {
        // The upload server keeps each path's request under "request." plus the path, for example
        // "request./api/proxy/upload".
        return (Map<?, ?>) MediaUploadServer.state().get("request." + path);
    }

    private static MediaUploadTest.Recorder upload(String name, int size) throws Exception {
        MediaUploadTest.Recorder recorder = new MediaUploadTest.Recorder();
        // Uploads size zero bytes to namespace "dns" with no options, and returns once the
        // recorder has the outcome.
        MediaImageTest.media().upload(new byte[size], name, "dns", null, recorder);
        return recorder.await();
    }

    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                type < 0 ? null : info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void uploadsOverHttpDnsGoToTheResolvedAddressWithTheirHostAndNamesAreCachedPerNetwork() throws Exception {
        freshHttpDns();
        int asked = MediaHttpDnsServer.requests(HOST);

        upload("over-dns", 100);

        // The upload went to the resolved address but still carried the real host name in its Host
        // header.
        assertEquals(HOST, seen("/api/proxy/upload").get("Host"));
        assertEquals("20210", lastHit("httpDNS").get("code"));
        assertEquals("true", lastHit("upload").get("useHttpDNS"));
        HttpDNS dns = HttpDNS.getInstance();
        assertEquals(ADDRESS, dns.resolve(HOST));
        // Resolving after the upload was answered from the cache: only the upload's lookup reached
        // the server.
        assertEquals(asked + 1, MediaHttpDnsServer.requests(HOST));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:01:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // A new network with its own BSSID starts a fresh cache. The first resolve on Wi-Fi asks
        // the server and the second is cached, so the count rises by only one.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(ADDRESS, dns.resolve(HOST));
        assertEquals(ADDRESS, dns.resolve(HOST));
        assertEquals(asked + 2, MediaHttpDnsServer.requests(HOST));
    }

    @Test
    public void afterMoreThanTenFailuresOverHttpDnsTheLocalResolverIsUsedForGood() throws Exception {
        freshHttpDns();
        // nothing listens there: each upload fails over HTTP DNS, then goes again over the local resolver
        MediaHttpDnsServer.name(HOST, "127.0.0.1:18099", 600);
        // Eleven uploads means eleven HTTP DNS failures, one more than ten, and each upload still
        // returns a result.
        for (int i = 0; i < 11; i++) {
            assertNotNull(upload("fallback" + i, 10).result);
        }
        // the failures are counted on threads of their own
        final HttpDNS dns = HttpDNS.getInstance();
        // Once the fallback is in force, resolve gives null for HOST.
        waitFor(() -> dns.resolve(HOST) == null);
        int asked = MediaHttpDnsServer.requests(HOST);

        upload("local", 10);

        assertEquals("20201", lastHit("httpDNS").get("code"));
        assertEquals("false", lastHit("upload").get("useHttpDNS"));
        // The final upload sent no request to the resolver server.
        assertEquals(asked, MediaHttpDnsServer.requests(HOST));
    }

    @Test
    public void eachBlockUploadStepIsReportedWithTheSessionIdItSentAndKeptInTheDaysLogFile() throws Exception {
        set(UTAgent.class, "recorder", null);
        UTAgent.init(app);
        File file = File.createTempFile("report", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        // 600000 bytes with a 512000-byte block size gives two blocks: 512000 bytes and 88000
        // bytes.
        out.write(new byte[600000]);
        out.close();
        MediaUploadTest.Recorder recorder = new MediaUploadTest.Recorder();

        MediaImageTest.media().upload(file, "reports", new UploadOptions.Builder().blockSize(512000).build(), recorder);

        recorder.await();
        // The blockComplete hit can arrive after the upload callback, so the test waits for one
        // from the "reports" namespace.
        waitFor(() -> lastHit("blockComplete") != null && "reports".equals(lastHit("blockComplete").get("namespace")));
        // Each row holds a hit label, the code expected for it, and the server path whose request
        // that step sent.
        String[][] steps = {{"token", "20100", "/api/token/newUploadToken"}, {"blockInit", "20400", "/api/proxy/blockInit"},
                {"blockUpload", "20500", "/api/proxy/blockUpload"}, {"blockComplete", "20700", "/api/proxy/blockComplete"}};
        // The day's log file is named "log_" plus today's date as yyyyMMdd, inside the "log"
        // folder of the cache directory.
        final File log = new File(app.getCacheDir(), "log/log_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        for (String[] step : steps) {
            Map<String, String> hit = lastHit(step[0]);
            assertEquals(step[1], hit.get("code"));
            assertEquals("reports", hit.get("namespace"));
            // Each step reports the same session id that the server saw in that step's
            // X-Media-Session-Id header.
            assertEquals(seen(step[2]).get("X-Media-Session-Id"), hit.get("sessionId"));
        }
        assertEquals("600000", lastHit("blockComplete").get("size"));
        // The log line is the hit's map written as JSON, and the file may be written later, so the
        // test waits for it.
        final String line = new org.json.JSONObject(lastHit("blockComplete")).toString();
        waitFor(() -> log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(line));
    }

    @Test
    public void theReceiverAndThePhoneListenerKeepTheStateThatLoadsRead() throws Exception {
        set(NetUtils.class, "netUtils", null);
        NetUtils.getInstance(app);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Reporting DATA_DISCONNECTED to the listener registered with the shadow phone is enough
        // for NetUtils to say the device is not connected.
        shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, 0);

        assertFalse(NetUtils.isConnection());
        // While disconnected, a load fails with this exact reason, including its leading space.
        assertEquals(" network is not connected", MediaImageTest.load("http://" + ADDRESS + "/files/x.png").failure);
        network(ConnectivityManager.TYPE_WIFI);
        // The Wi-Fi broadcast moves the state to NET_WIFI, and waitFor idles the main looper so
        // the receiver runs.
        waitFor(() -> NetUtils.getNetState() == NetState.NET_WIFI);
    }

    @Test
    public void earlierDaysLogFilesArePushedWhenTheNetworkComesBackThenDeleted() throws Exception {
        set(NetUtils.class, "netUtils", null);
        // The case starts with no active network, so the earlier file can't be pushed yet.
        network(-1);
        NetUtils.getInstance(app);
        File dir = new File(app.getCacheDir(), "log");
        dir.mkdirs();
        final File earlier = new File(dir, "log_20260101");
        // An earlier day's file holding one JSON line and its trailing newline.
        String lines = "{\"_field_arg1\":\"upload\",\"code\":\"20300\"}\n";
        Files.write(earlier.toPath(), lines.getBytes("UTF-8"));

        LogFileManager logs = new LogFileManager(app);
        // Recording a map writes it to today's file, separate from the earlier one.
        logs.record(Collections.singletonMap("code", "20100"));

        Thread.sleep(200);
        // After 200 ms offline, the earlier file is still there.
        assertTrue(earlier.exists());
        network(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> !earlier.exists());
        // The server received the earlier file's content unchanged, under the file's name.
        assertEquals(lines, LogPushServer.received().get("log_20260101"));
        final List<String> today = new ArrayList<String>();
        waitFor(() -> {
            today.clear();
            for (File f : dir.listFiles()) {
                today.add(f.getName() + " " + new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
            // Afterwards the log folder holds only today's file, with the recorded map as a single
            // JSON line.
            return today.size() == 1 && today.get(0).endsWith(" {\"code\":\"20100\"}\n");
        });
    }
}
