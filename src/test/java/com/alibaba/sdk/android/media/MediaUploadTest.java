/*
 * Tests the media upload service end to end against local servers started once per class. Small
 * files go up in one form upload, large ones go in blocks, and bad inputs fail with a reason. The
 * upload token is fetched once and renewed when refused, and block uploads can be paused, resumed
 * from their record on disk, or cancelled. Each test starts an upload with a Recorder listener and
 * calls await, which runs the main looper where the listener callbacks arrive. The tests read and
 * steer server behaviour through the shared map from MediaUploadServer.state(), so each test uses
 * its own namespace or clears the keys it set.
 */
package com.alibaba.sdk.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.media.upload.Upload;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.wireless.security.open.SecurityGuardManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.MediaUploadServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {

    /**
     * Block size in bytes for the block tests: 5 * BLOCK makes five full blocks, and 2 * BLOCK +
     * 3000 makes two full blocks plus a 3000-byte tail.
     */
    private static final int BLOCK = 512000;

    @BeforeClass
    public static void servers() {
        // The servers must be up before any test, because every upload and download below goes to
        // them.
        StandInServers.startAll();
    }

    /**
     * Collects listener events in arrival order. Each of failed, complete and cancelled counts the
     * single-count latch down, so whichever ends the upload first releases await. A copy-on-write
     * list lets the test thread read the events while callbacks append to them.
     */
    static class Recorder implements UploadListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        UploadTask.Result result;
        FailReason reason;

        @Override
        public void onUploading(UploadTask task) {
            events.add("uploading");
        }

        @Override
        public void onUploadFailed(UploadTask task, FailReason failReason) {
            reason = failReason;
            events.add("failed");
            done.countDown();
        }

        @Override
        public void onUploadComplete(UploadTask task) {
            result = task.getResult();
            // Records current and total bytes, so a 10000-byte upload that finishes logs "complete
            // 10000/10000"; the tests compare this against the last event.
            events.add("complete " + task.getCurrent() + "/" + task.getTotal());
            done.countDown();
        }

        @Override
        public void onUploadCancelled(UploadTask task) {
            events.add("cancelled");
            done.countDown();
        }

        /** Runs the main thread's callbacks until the upload has ended. */
        Recorder await() throws InterruptedException {
            // Runs up to 2000 rounds of pending main-thread work, each followed by a 10 ms latch
            // wait, which is about 20 seconds in all. The loop stops early once a terminal event
            // has counted the latch down.
            for (int i = 0; i < 2000 && done.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            // One more idle runs any callbacks posted just after the terminal one, before the
            // caller reads the events.
            ShadowLooper.idleMainLooper();
            assertEquals(0, done.getCount());
            return this;
        }
    }

    private static MediaService media() {
        return AlibabaSDK.getService(MediaService.class);
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes on every run, so a failed byte
        // comparison can be reproduced.
        new Random(size).nextBytes(data);
        return data;
    }

    private static File file(byte[] data) throws Exception {
        // The upload calls below take a File, so the bytes are written to a temporary file first.
        File file = File.createTempFile("media", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8192-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            back.write(buffer, 0, n);
        }
        in.close();
        return back.toByteArray();
    }

    /** An upload token of the caller's own server (AK mode), signed with the app's secret. */
    private static String akToken(String namespace) throws Exception {
        // The policy is the JSON {"namespace": namespace}, URL-safe Base64 encoded.
        String policy = EncodeUtil.encodeWithURLSafeBase64(new JSONObject().put("namespace", namespace).toString());
        // HMAC-SHA1 over the encoded policy, keyed by the app secret from the server settings.
        String sign = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), policy);
        // The token is the prefix followed by the Base64 of appKey:policy:sign, joined with
        // colons.
        return "UPLOAD_AK_TOP " + EncodeUtil.encodeWithURLSafeBase64(StandInServers.setting("appKey") + ":" + policy + ":" + sign);
    }

    /**
     * Counts server state values that begin with the namespace plus a space. The token test treats
     * each such value as a token issued for that namespace.
     */
    private static int tokensOf(String namespace) {
        int count = 0;
        for (Object value : MediaUploadServer.state().values()) {
            count += String.valueOf(value).startsWith(namespace + " ") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theMediaPlugInUploadsASmallFileInOneFormUpload() throws Exception {
        byte[] data = random(10000);
        Recorder recorder = new Recorder();

        // The call returns the task id right away, before any callback. The test expects it to be
        // 32 characters.
        String id = media().upload(file(data), "album", new UploadOptions.Builder().dir("photos").build(), recorder);

        assertEquals(32, id.length());
        recorder.await();
        assertEquals("complete 10000/10000", recorder.events.get(recorder.events.size() - 1));
        // The requested dir "photos" comes back with a leading slash.
        assertEquals("/photos", recorder.result.dir);
        assertArrayEquals(data, download(recorder.result.url));
    }

    @Test
    public void aLargeFileGoesInBlocksWithTheCallersToken() throws Exception {
        byte[] data = random(2 * BLOCK + 3000);
        Recorder recorder = new Recorder();

        // No namespace argument is passed: the result uri starts with "videos/", the namespace
        // carried in the token's policy.
        WantuService.getInstance().upload(file(data), new UploadOptions.Builder().blockSize(BLOCK).build(), recorder,
                akToken("videos"));

        recorder.await();
        assertEquals("complete " + data.length + "/" + data.length, recorder.events.get(recorder.events.size() - 1));
        assertTrue(recorder.result.uri.startsWith("videos/"));
        assertArrayEquals(data, download(recorder.result.url));
    }

    @Test
    public void uploadsThatFailTheirChecksAreRefusedWithTheReason() throws Exception {
        Recorder empty = new Recorder();
        // All three uploads start before any await, and each must fail on its own check.
        media().upload(file(new byte[0]), "album", empty);
        Recorder tinyBlocks = new Recorder();
        media().upload(file(random(10)), "album", new UploadOptions.Builder().blockSize(50).build(), tinyBlocks);
        Recorder noNamespace = new Recorder();
        media().upload(file(random(10)), noNamespace);

        assertEquals("file is not exists or is not file or is empty", empty.await().reason.getMessage());
        assertEquals(" options blockSize cannot be <= 100 ", tinyBlocks.await().reason.getMessage());
        assertEquals(" namespace cannot be empty", noNamespace.await().reason.getMessage());
        // Without a listener, upload returns null instead of an id.
        assertNull(media().upload(file(random(10)), "album", null));
    }

    @Test
    public void theSidTokenIsFetchedOnceReusedAndRenewedWhenRefused() throws Exception {
        byte[] data = random(2000);
        // The "tokens" namespace is used only here, so the count starts at zero and both uploads
        // below are measured from a clean state.
        assertEquals(0, tokensOf("tokens"));
        Recorder first = new Recorder();
        media().upload(data, "first", "tokens", null, first);
        Recorder second = new Recorder();
        media().upload(data, "second", "tokens", null, second);
        first.await();
        second.await();
        // Two uploads in the same namespace leave exactly one token at the server, so the second
        // reused the first's token.
        assertEquals(1, tokensOf("tokens"));
        assertEquals("second", second.result.name);

        // the server forgets the token, as when it has expired there: refused, renewed, retried
        for (String key : MediaUploadServer.state().keySet()) {
            if (String.valueOf(MediaUploadServer.state().get(key)).startsWith("tokens ")) {
                MediaUploadServer.state().remove(key);
            }
        }
        Recorder third = new Recorder();
        media().upload(data, "third", "tokens", null, third);

        // The upload still succeeds with a single new token and no failed event, so the refusal
        // led to a new token and a retry.
        assertArrayEquals(data, download(third.await().result.url));
        assertEquals(1, tokensOf("tokens"));
        assertFalse(third.events.contains("failed"));
    }

    /**
     * Holds the block uploads at the server until the returned latch is counted down: of a file of
     * five blocks, three are held (one thread each) and one waits for a thread, so not all is sent.
     */
    private static CountDownLatch holdBlocks(CountDownLatch arrived) {
        // The server looks up the latches under "hold." and "arrived." plus the block upload path.
        // The caller's arrived latch tells when a block has reached the server.
        CountDownLatch hold = new CountDownLatch(1);
        MediaUploadServer.state().put("arrived./api/proxy/blockUpload", arrived);
        MediaUploadServer.state().put("hold./api/proxy/blockUpload", hold);
        return hold;
    }

    private static void release(CountDownLatch hold) {
        // Counting down first lets the held request threads finish. Removing the keys afterwards
        // keeps later block requests from being held.
        hold.countDown();
        MediaUploadServer.state().remove("hold./api/proxy/blockUpload");
        MediaUploadServer.state().remove("arrived./api/proxy/blockUpload");
    }

    @Test
    public void aPausedBlockUploadResumesFromItsRecordToCompletion() throws Exception {
        // needRecorder(true) keeps a progress record on disk; resume needs it once the in-memory
        // task is removed below.
        byte[] data = random(5 * BLOCK);
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch hold = holdBlocks(arrived);
        Recorder before = new Recorder();
        String id = media().upload(file(data), "album",
                new UploadOptions.Builder().blockSize(BLOCK).needRecorder(true).build(), before);
        // Waits until a block is held at the server, so the pause lands mid-upload.
        assertTrue(arrived.await(20, TimeUnit.SECONDS));

        // Pause and cancel run while the blocks are still held, and the result is asserted only
        // after release. That way a failing assertion does not leave server threads blocked.
        boolean paused = media().pauseUpload(id);
        release(hold);
        assertTrue(paused);
        // as after a restart: the task is known only from its record on disk
        Upload.UploadImpl.getInstance().getEngine().mTasks.remove(id);
        Recorder after = new Recorder();
        // A new listener receives the resumed task's events, and completion must cover all five
        // blocks.
        media().resumeUpload(id, after);

        after.await();
        assertEquals("complete " + data.length + "/" + data.length, after.events.get(after.events.size() - 1));
        assertArrayEquals(data, download(after.result.url));
    }

    @Test
    public void aCancelledBlockUploadIsDroppedAtTheServer() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch hold = holdBlocks(arrived);
        Recorder recorder = new Recorder();
        String id = media().upload(file(random(5 * BLOCK)), "album",
                new UploadOptions.Builder().blockSize(BLOCK).build(), recorder);
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        String uploadId = null;
        // Picks a server key that starts with "upload."; with several such keys, the last one in
        // iteration order wins.
        for (String key : MediaUploadServer.state().keySet()) {
            uploadId = key.startsWith("upload.") ? key : uploadId;
        }
        assertNotNull(uploadId);

        boolean cancelled = media().cancelUpload(id);
        release(hold);
        assertTrue(cancelled);

        recorder.await();
        assertTrue(recorder.events.contains("cancelled"));
        // The server drops the upload id after the cancel callback has fired, so this polls up to
        // 500 times at 10 ms, about five seconds.
        for (int i = 0; i < 500 && MediaUploadServer.state().containsKey(uploadId); i++) {
            Thread.sleep(10);
        }
        assertFalse(MediaUploadServer.state().containsKey(uploadId));
        // A cancelled task can no longer be paused.
        assertFalse(media().pauseUpload(id));
    }
}
