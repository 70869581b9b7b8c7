package com.alibaba.sdk.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    /**
     * Logs callbacks in arrival order; done is released by onFinish or onError, whichever ends the
     * upload.
     */
    static class Recorder implements UploadService.FileUploadHandler {
        final List<String> events = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        String url;

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onError(String code, String message) {
            events.add("error:" + code);
            done.countDown();
        }

        @Override
        public void onProgress(int progress) {
            events.add("progress:" + progress);
        }

        @Override
        public void onFinish(UploadFileContext context, String remoteUrl) {
            url = remoteUrl;
            events.add("finish");
            done.countDown();
        }
    }

    @Test
    public void aFileOfSeveralSegmentsArrivesWhole() throws Exception {
        byte[] data = new byte[150000];
        // A fixed seed keeps the file content the same on every run.
        new Random(7).nextBytes(data);
        File file = File.createTempFile("upload", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        UploadFileContext context = new UploadFileContext();
        context.setBizCode("baichuan-SDKfdbk");
        Recorder recorder = new Recorder();
        // segments are posted at uptimes 0, 100 and 200 ms: let the clock be past them, as on a device
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        AlibabaSDK.getService(UploadService.class).upload(context, file.getPath(), recorder);

        // The wait is bounded, so a stalled upload fails the test instead of hanging it.
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        assertEquals("start", recorder.events.get(0));
        // At least this intermediate progress report must appear between start and finish.
        assertTrue(recorder.events.contains("progress:44"));
        assertEquals("finish", recorder.events.get(recorder.events.size() - 1));
        // The remote URL must serve the stored file; reading in 8 KB chunks until read stops
        // returning bytes rebuilds it.
        InputStream in = new URL(recorder.url).openStream();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            back.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(data, back.toByteArray());
    }

    @Test
    public void anUploadWithoutBizCodeIsRefused() {
        Recorder recorder = new Recorder();
        AlibabaSDK.getService(UploadService.class).upload(new UploadFileContext(), "/tmp/any", recorder);
        // Checked right after upload returns, with no wait: the refusal reaches onError
        // synchronously, and onStart is never called.
        assertEquals("[error:check_param_error]", recorder.events.toString());
    }
}
