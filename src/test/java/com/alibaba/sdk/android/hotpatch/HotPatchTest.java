package com.alibaba.sdk.android.hotpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.hotpatch.impl.HotPatchManagerImpl;
import com.alibaba.sdk.android.initialization.InitializationHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;
import standin.AnalyticsServer;
import standin.HotPatchServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class HotPatchTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void aSignedPatchIsDownloadedVerifiedLoadedAndReportedAndAnUnsignedOneIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(300, context.getSharedPreferences("onesdk_hotpatch", 0).getInt("alarm_delay_seconds", -1));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        HotPatchManagerImpl.INSTANCE.stopAlarm();
        HotPatchManagerImpl.INSTANCE.startAlarm();
        long due = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 290000 && due <= 300000);

        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "patchpass".toCharArray();
        InputStream in = new FileInputStream("src/test/data/patch-signer.p12");
        store.load(in, password);
        X509Certificate cert = (X509Certificate) store.getCertificate("patch");
        StandInServers.state("hotpatch").put("cert", "-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n");
        File unsigned = File.createTempFile("patch", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write("dex\n035\0 patch code".getBytes("UTF-8"));
        zip.close();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        new JarSigner.Builder((PrivateKey) store.getKey("patch", password),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(cert)))
                .build().sign(new ZipFile(unsigned), signed);
        HotPatchServer.publish("good", "1", "1", signed.toByteArray());
        HotPatchServer.publish("unsigned", "1", "1", Files.readAllBytes(unsigned.toPath()));

        final CountDownLatch done = new CountDownLatch(1);
        HotPatchManagerImpl.INSTANCE.setHotPatchQueryListener(new HotPatchManager.QueryListener() {
            @Override
            public void onQueryCompleted() {
                done.countDown();
            }
        });
        InitializationHandler<?> handler = AlibabaSDK.getService(InitializationHandler.class);
        HttpURLConnection query = (HttpURLConnection) new URL(HotPatchServer.ADDRESS + "/query").openConnection();
        query.setDoOutput(true);
        OutputStream out = query.getOutputStream();
        out.write(handler.createRequestParameters().toString().getBytes("UTF-8"));
        out.close();
        handler.handleResponseValue(new JSONObject(new String(readAll(query.getInputStream()), "UTF-8")));
        assertTrue(done.await(30, TimeUnit.SECONDS));

        JSONArray installed = HotPatchManagerImpl.INSTANCE.getInstalledPatchList().getJSONArray("installedPatchList");
        assertEquals(1, installed.length());
        assertEquals("good", installed.getJSONObject(0).getString("group"));
        assertEquals(1, new File(context.getFilesDir(), "hotpatch").list().length);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        Map<String, String> results = new HashMap<String, String>();
        for (long end = System.currentTimeMillis() + 10000; results.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            List<Map<String, String>> records = AnalyticsServer.records();
            synchronized (records) {
                for (Map<String, String> record : records) {
                    if ("sdk_hotpatch_result".equals(record.get("page"))) {
                        JSONObject args = new JSONObject(record.get("args"));
                        results.put(args.getString("name"), args.getString("type") + ":" + args.getString("code"));
                    }
                }
            }
        }
        assertEquals("hotpatchSuccess:0", results.get("good"));
        assertEquals("hotpatchFailed:" + HotPatchResultCode.ERROR_PACKAGE_REJECTED, results.get("unsigned"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
