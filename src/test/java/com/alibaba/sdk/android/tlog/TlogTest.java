package com.alibaba.sdk.android.tlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.tlog.collect.CollectManager;
import com.alibaba.sdk.android.tlog.collect.LogLevel;
import com.alibaba.sdk.android.tlog.collect.TLogController;
import com.alibaba.sdk.android.tlog.collect.TlogConfig;
import com.alibaba.sdk.android.tlog.service.TlogLifecycleAdapter;
import com.alibaba.sdk.android.tlog.service.TlogService;
import com.alibaba.wireless.security.open.SecurityGuardManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class TlogTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Before
    public void device() throws Exception {
        // 2 GB free, so log files may grow to 5 MB
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // the collector keeps its file for the process; each test's app has its own files dir
        Field writer = CollectManager.class.getDeclaredField("fileWriter");
        writer.setAccessible(true);
        writer.set(CollectManager.getInstance(), null);
    }

    /** Lets the collector's thread write everything logged so far. */
    private static void idleCollector() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "LogCache".equals(thread.getName()) && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    private static void logEachLevel(TlogService tlog, String text) {
        tlog.logv("Trade.order", text + "-v");
        tlog.logd("Trade.order", text + "-d");
        tlog.logi("Trade.order", text + "-i");
        tlog.logw("Trade.order", text + "-w");
        tlog.loge("Trade.order", text + "-e");
    }

    /** The records of a log file, decrypted with the device's key, after checking its header. */
    private static String decrypt(InputStream file) throws Exception {
        DataInputStream in = new DataInputStream(file);
        byte[] magic = new byte[5];
        in.readFully(magic);
        assertEquals("MOTU\u0004", new String(magic, "ISO-8859-1"));
        byte[] topic = new byte[in.readUnsignedByte()];
        in.readFully(topic);
        assertEquals(AlibabaSDK.getAppContext().getAppKey(), new String(topic, "UTF-8"));
        assertEquals(0x0102, in.readUnsignedShort());
        StringBuilder text = new StringBuilder();
        while (in.available() > 0) {
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            text.append(new String(SecurityGuardManager.aes(Cipher.DECRYPT_MODE, StandInServers.setting("securityKey"),
                    StandInServers.setting("userTrackerId"), record), "UTF-8"));
        }
        return text.toString();
    }

    /** The log file bound last to the device at the remote log service, decrypted. */
    private static String boundLogFile(int bound) throws Exception {
        String device = StandInServers.setting("userTrackerId");
        List<?> bindings = null;
        for (int i = 0; i < 200 && (bindings == null || bindings.size() <= bound); i++) {
            idleCollector();
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            bindings = (List<?>) StandInServers.state("motu-remote").get(device);
        }
        JSONObject sent = new JSONObject((String) bindings.get(bindings.size() - 1));
        assertEquals(2, sent.getInt("remoteCommandId"));
        assertEquals(AlibabaSDK.getAppContext().getAppKey() + "BCTlog", sent.getJSONObject("logFileInfo").getString("fileName"));
        ZipInputStream zip = new ZipInputStream(new URL(sent.getJSONObject("logFileInfo").getString("tfsPatch")).openStream());
        assertTrue(zip.getNextEntry().getName().matches("tlog_\\d{8}(_\\d+)?\\.tlog"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = zip.read(buffer)) > 0; ) {
            file.write(buffer, 0, n);
        }
        return decrypt(new ByteArrayInputStream(file.toByteArray()));
    }

    private static int bindings() {
        List<?> bindings = (List<?>) StandInServers.state("motu-remote").get(StandInServers.setting("userTrackerId"));
        return bindings == null ? 0 : bindings.size();
    }

    @Test
    public void logsThroughTheRegisteredServiceLandEncryptedInTheLogFileFromInfoUp() throws Exception {
        logEachLevel(AlibabaSDK.getService(TlogService.class), "first");
        idleCollector();
        CollectManager.getInstance().flush();
        idleCollector();

        String name = CollectManager.getInstance().getFilePath();
        assertTrue(name.matches("tlog_\\d{8}\\.tlog"));
        String text = decrypt(new FileInputStream(new File(TlogConfig.getLogDir(), name)));
        assertTrue(text.matches("(?s)(I|W|E)\u0001\\d+\u0001C\u0001,\u0001Trade\\.order\u0001first-\\w\u0003\n.*"));
        assertTrue(text.contains("first-i") && text.contains("first-w") && text.contains("first-e"));
        assertFalse(text.contains("first-d") || text.contains("first-v"));
    }

    @Test
    public void aChangedUploadSettingSendsTheLogFileAndBindsItsUrlToTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        logEachLevel(AlibabaSDK.getService(TlogService.class), "sent");
        idleCollector();
        // a later start: the setting's value from an earlier run is stored
        context.getSharedPreferences("ALIBABA_SDK_DYNAMIC_CONFIG", Context.MODE_PRIVATE).edit()
                .putString("OLD_REAL_TIME_UPLOAD_TLOG", "1").commit();
        new TlogLifecycleAdapter().start(AlibabaSDK.getAppContext(), new PluginContext(AlibabaSDK.getPluginConfigurations("tlog")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        int bound = bindings();

        AlibabaSDK.getPluginConfigurations("tlog").setStringValue("REAL_TIME_UPLOAD_TLOG", "7.task");

        String text = boundLogFile(bound);
        assertTrue(text.contains("sent-i") && text.contains("sent-e") && !text.contains("sent-d"));
    }

    @Test
    public void aStartWithAChangedUploadSettingSendsTheDaysLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        logEachLevel(AlibabaSDK.getService(TlogService.class), "today");
        idleCollector();
        CollectManager.getInstance().flush();
        idleCollector();
        // a later start of the same day: no file is being written yet, and an earlier value is stored
        device();
        context.getSharedPreferences("ALIBABA_SDK_DYNAMIC_CONFIG", Context.MODE_PRIVATE).edit()
                .putString("OLD_REAL_TIME_UPLOAD_TLOG", "7.task").commit();
        int bound = bindings();
        new TlogLifecycleAdapter().start(AlibabaSDK.getAppContext(), new PluginContext(AlibabaSDK.getPluginConfigurations("tlog")));

        String text = boundLogFile(bound);
        assertTrue(text.contains("today-i") && !text.contains("today-d"));
    }

    @Test
    public void logFilesLeftForUploadAreSentWhenWifiComesUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        logEachLevel(AlibabaSDK.getService(TlogService.class), "queued");
        idleCollector();
        // the current file is archived and the record table written
        CollectManager.getInstance().flushBuffer();
        idleCollector();
        CollectManager.getInstance().flush();
        idleCollector();
        int bound = bindings();

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        network.setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        String text = boundLogFile(bound);
        assertTrue(text.contains("queued-w") && !text.contains("queued-v"));
    }

    @Test
    public void moduleLevelsKeepErrorsAlwaysAndOtherRecordsUpToTheirModulesLevel() {
        Context context = RuntimeEnvironment.getApplication();
        TLogController controller = TLogController.getInstance();
        try {
            // the version stored by the first start lets a later start read the stored modules
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tlog_module", "trade@debug,ui@off").commit();
            controller.init(context);

            assertTrue(controller.shouldLog(LogLevel.D, "Trade.order"));
            assertFalse(controller.shouldLog(LogLevel.V, "Trade.order"));
            assertTrue(controller.shouldLog(LogLevel.E, "ui.button"));
            assertFalse(controller.shouldLog(LogLevel.W, "ui.button"));
            assertFalse(controller.shouldLog(LogLevel.I, "cart.list"));
            assertFalse(controller.shouldLog(LogLevel.I, "trade"));

            controller.clearModules();
            assertTrue(controller.shouldLog(LogLevel.I, "cart.list"));
            assertFalse(controller.shouldLog(LogLevel.D, "cart.list"));
            controller.setLevel("no-such-level");
            assertFalse(controller.shouldLog(LogLevel.E, "cart.list"));
        } finally {
            controller.clearModules();
            controller.setLevel("Info");
        }
    }
}
