/*
 * Runs one hot-patch cycle end to end against local servers under Robolectric. The test waits for
 * the manager's start-up exchange to store "expireIn" in the "onesdk_hotpatch" preferences, then
 * checks the alarm it scheduled. It signs a one-entry APK with the test keystore and publishes it
 * alongside an unsigned copy and the signing certificate. It fires the alarm once expireIn has
 * passed and waits for the query listener. It then checks three things: only the signed patch is
 * installed, no alarm remains, and the analytics server got a success result for one patch and a
 * rejected-package result for the other.
 */
package com.alibaba.sdk.android.hotpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.sdk.android.hotpatch.impl.HotPatchManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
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

    @After
    public void unpublish() {
        // Clearing the published state keeps this test's patches and certificate from being served
        // to a later test.
        StandInServers.state("hotpatch").clear();
    }

    @Test
    public void aPatchPublishedBeforeTheAlarmIsDownloadedVerifiedLoadedAndReportedAndAnUnsignedOneIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("onesdk_hotpatch", 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // the start's exchange is answered, with nothing published; the first alarm follows the settings
        for (long end = System.currentTimeMillis() + 10000; prefs.getLong("expireIn", -1) == -1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(prefs.getLong("expireIn", -1) != -1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The remaining delay must lie in (290000, 300000] ms. That is five minutes, with ten
        // seconds of slack for the time spent waiting since the alarm was set.
        long due = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(due > 290000 && due <= 300000);

        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "patchpass".toCharArray();
        InputStream in = new FileInputStream("src/test/data/patch-signer.p12");
        store.load(in, password);
        X509Certificate cert = (X509Certificate) store.getCertificate("patch");
        // The certificate is published PEM-encoded, as Base64 of its DER bytes between BEGIN and
        // END lines. Base64.DEFAULT ends its output with a newline, so the END line starts on a
        // line of its own.
        StandInServers.state("hotpatch").put("cert", "-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n");
        File unsigned = File.createTempFile("patch", ".apk");
        // The archive holds a single classes.dex entry. The same bytes are published unsigned and,
        // after JarSigner, signed.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write("dex\n035\0 patch code".getBytes("UTF-8"));
        zip.close();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // JarSigner signs the zip with the keystore's "patch" key and a one-certificate path, and
        // writes the signed copy into memory.
        new JarSigner.Builder((PrivateKey) store.getKey("patch", password),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(cert)))
                .build().sign(new ZipFile(unsigned), signed);
        // Both patches are published with the same remaining arguments, so only the name and the
        // signature differ between them.
        HotPatchServer.publish("good", "1", "1", signed.toByteArray());
        HotPatchServer.publish("unsigned", "1", "1", Files.readAllBytes(unsigned.toPath()));

        final CountDownLatch done = new CountDownLatch(1);
        // The listener is set before the alarm fires, so onQueryCompleted can't be missed.
        HotPatchManagerImpl.INSTANCE.setHotPatchQueryListener(new HotPatchManager.QueryListener() {
            @Override
            public void onQueryCompleted() {
                done.countDown();
            }
        });
        // the alarm comes once the start's answer has run out
        while (System.currentTimeMillis() <= prefs.getLong("expireIn", -1)) {
            Thread.sleep(50);
        }
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the work the fired alarm posted there.
        shadowOf(Looper.getMainLooper()).idle();
        // The 30-second bound covers downloading and checking both patches before the listener is
        // called.
        assertTrue(done.await(30, TimeUnit.SECONDS));

        JSONArray installed = HotPatchManagerImpl.INSTANCE.getInstalledPatchList().getJSONArray("installedPatchList");
        assertEquals(1, installed.length());
        assertEquals("good", installed.getJSONObject(0).getString("group"));
        // A single file in the hotpatch directory means the refused patch is not kept on disk.
        assertEquals(1, new File(context.getFilesDir(), "hotpatch").list().length);
        assertNull(alarms.peekNextScheduledAlarm());
        Map<String, String> results = new HashMap<String, String>();
        // Polls every 100 ms for up to ten seconds, until both patch names have a result.
        for (long end = System.currentTimeMillis() + 10000; results.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            List<Map<String, String>> records = AnalyticsServer.records();
            // Other threads append to this list, so it is read under its lock.
            synchronized (records) {
                for (Map<String, String> record : records) {
                    if ("sdk_hotpatch_result".equals(record.get("page"))) {
                        JSONObject args = new JSONObject(record.get("args"));
                        // Each result is keyed by patch name and stored as "type:code", for
                        // example "hotpatchSuccess:0". A later record for the same name replaces
                        // an earlier one.
                        results.put(args.getString("name"), args.getString("type") + ":" + args.getString("code"));
                    }
                }
            }
        }
        assertEquals("hotpatchSuccess:0", results.get("good"));
        assertEquals("hotpatchFailed:" + HotPatchResultCode.ERROR_PACKAGE_REJECTED, results.get("unsigned"));
    }
}
