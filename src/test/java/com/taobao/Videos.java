package com.taobao;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.concurrent.Callable;

/** Test videos that Robolectric's media shadows describe, and waiting on the app's worker threads. */
public final class Videos {

    private Videos() {
    }

    /** A file of the given size (random bytes, then zeros past 200000) whose media data say it lasts durationMs, with a 64x48 frame every 50 ms. */
    public static File video(String name, int size, int durationMs) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        byte[] data = new byte[Math.min(size, 200000)];
        new Random(size).nextBytes(data);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.write(data);
        out.setLength(size);
        out.close();
        describe(file.getPath(), durationMs);
        return file;
    }

    /** Makes the media shadows describe path as a video of durationMs with a 64x48 frame every 50 ms. */
    public static void describe(String path, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 120, 40));
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
        for (long ms = 0; ms <= durationMs; ms += 50) {
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frame);
        }
    }

    /** Describes each copy that the publisher makes (VID_<time>.mp4) as a 3 s video when it is opened. */
    @Implements(MediaMetadataRetriever.class)
    public static class CopiedVideos extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            if (new File(path).getName().startsWith("VID_")) {
                describe(path, 3000);
            }
            super.setDataSource(path);
        }
    }

    /** Runs the main looper until the condition holds (worker threads post to it), at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
