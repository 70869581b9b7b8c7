/*
 * Tests image loading and image URI building in the media service against local servers. Loader
 * captures the outcome of one load behind a latch, and load() starts a load and drives the main
 * looper until that outcome arrives. One test uploads a generated PNG with custom metas, loads it
 * back by URL, and checks its bytes, metas and decoded bitmap size. Another checks the failure
 * reasons for a missing key and a blank URL. The last checks the suffixes built from image options
 * and watermarks.
 */
package com.alibaba.sdk.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.media.core.Constants;
import com.alibaba.sdk.android.media.imageloader.ImageInfo;
import com.alibaba.sdk.android.media.imageloader.ImageLoaderTask;
import com.alibaba.sdk.android.media.imageloader.ImageOptions;
import com.alibaba.sdk.android.media.imageloader.LoadingListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MediaImageTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    /**
     * Either callback counts the latch down, so after one load the outcome is held in task or in
     * failure.
     */
    static class Loader extends LoadingListener.BaseLoadingListener {
        final CountDownLatch done = new CountDownLatch(1);
        ImageLoaderTask task;
        String failure;

        @Override
        public void onLoadingComplete(ImageLoaderTask imageLoaderTask) {
            task = imageLoaderTask;
            done.countDown();
        }

        @Override
        public void onLoadingFailed(ImageLoaderTask imageLoaderTask, String failReason) {
            failure = failReason;
            done.countDown();
        }

        /** Runs the main thread's callbacks until the load has ended. */
        Loader await() throws InterruptedException {
            // Runs up to 2000 rounds of pending main-looper work, each followed by a 10 ms wait,
            // which is about 20 seconds.
            for (int i = 0; i < 2000 && done.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            // Fails when neither callback arrived in time.
            assertEquals(0, done.getCount());
            return this;
        }
    }

    static MediaService media() {
        return AlibabaSDK.getService(MediaService.class);
    }

    static Loader load(String url) throws InterruptedException {
        Loader loader = new Loader();
        media().loadImage(url, loader);
        return loader.await();
    }

    @Test
    public void anUploadedImageLoadsWithItsMetasAndABitmapWithinTheLimits() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1600x900 PNG; the quality value 100 has no effect, since PNG compression is lossless.
        Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HashMap<String, String> metas = new HashMap<String, String>();
        metas.put("author", "tester");
        MediaUploadTest.Recorder upload = new MediaUploadTest.Recorder();
        media().upload(png.toByteArray(), "wide.png", "album", new UploadOptions.Builder().customMetaMap(metas).build(),
                upload);

        // upload.await() waits for the upload result, and the URL it returns is loaded back.
        ImageInfo image = load(upload.await().result.url).task.getImageInfo();

        assertArrayEquals(png.toByteArray(), image.getData());
        assertEquals("tester", image.getMetaMap().get("author"));
        Bitmap bitmap = image.getBitmap();
        // 1600x900 is decoded at 400x225, a quarter of each side, which keeps the 16:9 shape.
        assertEquals(400, bitmap.getWidth());
        assertEquals(225, bitmap.getHeight());
    }

    @Test
    public void aMissingImageFailsWithTheStoresErrorAndABlankUrlAtOnce() throws Exception {
        // The key album/none.png does not exist in the store, so the store's error becomes the
        // failure reason, ending with the key.
        String failure = load(StandInServers.setting("host.upload.media.aliyun.com") + "/files/album/none.png").failure;

        assertTrue(failure, failure.startsWith("OssError{code=NoSuchKey, message=The specified key does not exist."));
        assertTrue(failure, failure.endsWith("key=album/none.png}"));
        // A URI of a single space counts as blank.
        assertEquals("uri is blank", load(" ").failure);
    }

    @Test
    public void processedImageUrisCarryTheOptionsAndTheWatermark() {
        ImageOptions.WaterMark text = new ImageOptions.WaterMark("Hi", Constants.ImageLoader.FontType.KAITI);
        text.setFontSize(30);
        text.setFontColor("#FF0000");
        text.setPosition(Constants.ImageLoader.WatermarkPosition.LEFT_TOP);
        ImageOptions.WaterMark logo = new ImageOptions.WaterMark("album/logo.png");
        logo.setTransparency(50);

        // Each option becomes an "@_" part: 100w, 200h, 90Q, 1e for edge, and 10-20-30-40a for the
        // cut, followed by the format's extension. The watermark comes after an encoded "|" (%7C);
        // a text mark gives watermark=2, LEFT_TOP gives p=1, and the text, font type and colour
        // are encoded.
        assertEquals("http://img/a.jpg@_100w_200h_90Q_1e_10-20-30-40a.png%7Cwatermark=2&p=1&text=SGk=&type=ZmFuZ3poZW5na2FpdGk="
                + "&size=30&color=I0ZGMDAwMA==", media().getImageUri("http://img/a.jpg", new ImageOptions.Builder().width(100)
                .height(200).quality(90).edge(true).format(Constants.ImageLoader.ImageFormat.PNG).advanceCut(10, 20, 30, 40)
                .waterMark(text).build()));
        // rotate(-90) appears as 90r. An image mark gives watermark=1 with position p=9 when none
        // is set, and its transparency as t=50.
        assertEquals("http://img/a.jpg@_90r.jpg%7Cwatermark=1&p=9&t=50&object=YWxidW0vbG9nby5wbmc=", media().getImageUri(
                "http://img/a.jpg", new ImageOptions.Builder().rotate(-90).format(Constants.ImageLoader.ImageFormat.JPG)
                .waterMark(logo).build()));
    }
}
