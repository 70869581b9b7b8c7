/*
 * Robolectric tests that open TaoPlayRecordVideoActivity with a publisher URL and a temp video
 * file, then click the preview-ok button twice: the first click signs in and the second publishes.
 * The tests then check the result against in-process servers: the feed MtopServer keeps, the bytes
 * UploadServer stored, the share intent and the activity result. A second test checks that with no
 * network nothing reaches the server.
 */
package com.taobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.taobao.taorecorder.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import standin.MtopServer;
import standin.StandInServers;

/**
 * The shadow from Videos.CopiedVideos describes any file whose name starts with VID_ as a 3000 ms
 * video when it is opened, so the activity's own copies of the clip have media data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Videos.CopiedVideos.class)
public class PublishTest {

    /**
     * The servers start once for the whole class, so their state builds up across tests; the
     * second test therefore compares feed counts rather than fixed values.
     */
    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void aVideoIsUploadedPublishedAndShared() throws Exception {
        // 150000 bytes is below the 200000-byte cap in Videos.video, so the whole file is random
        // bytes, described as 3000 ms long.
        File video = Videos.video("clip.mp4", 150000, 3000);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://svideo.m.taobao.com/av/publisher.html?topic=Summer"))
                .putExtra("tempVideoPath", video.getPath()).putExtra("pub_title_key", "At the lake");
        final TaoPlayRecordVideoActivity activity = Robolectric.buildActivity(TaoPlayRecordVideoActivity.class, intent)
                .setup().get();
        assertEquals("Summer", ((TextView) activity.findViewById(R.id.tv_topic)).getText().toString());

        activity.findViewById(R.id.tv_previewok).performClick(); // signs in
        activity.findViewById(R.id.tv_previewok).performClick(); // publishes
        // The upload runs on worker threads that post to the main looper, so waitFor idles that
        // looper every 20 ms for up to 20 s until the success dialog's message appears.
        Videos.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.tv_msg)).getText().toString().equals(activity.getString(R.string.taorecorder_video_publish_success));
            }
        });

        // Looks up the feed under the current feed count as a decimal string, for example "1" when
        // this is the only feed stored.
        JSONObject feed = new JSONObject((String) MtopServer.feeds().get(String.valueOf(MtopServer.feeds().size())));
        assertEquals("At the lake", feed.getString("title"));
        assertEquals("Summer", feed.getString("topic"));
        assertEquals("2200123456", feed.getString("userId"));
        String videoUrl = feed.getJSONArray("elements").getJSONObject(0).getString("videoPath");
        // Only the length is compared: the stored upload must have the source's 150000 bytes.
        assertEquals(video.length(), standin.UploadServer.stored(videoUrl).length());

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick(); // share
        // Sharing starts a chooser, and the actual send intent is inside its EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/feed/" + feed.getString("feedId")));

        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://svideo.m.taobao.com/av/publisher.html?topic=Summer"))
                .putExtra("tempVideoPath", Videos.video("clip.mp4", 1000, 1000).getPath());
        TaoPlayRecordVideoActivity activity = Robolectric.buildActivity(TaoPlayRecordVideoActivity.class, intent).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network is removed only after setup, so the activity starts normally and finds no
        // connection only when the buttons are clicked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int feeds = MtopServer.feeds().size();

        activity.findViewById(R.id.tv_previewok).performClick();
        activity.findViewById(R.id.tv_previewok).performClick();
        assertEquals(activity.getString(R.string.taorecorder_no_network), ShadowToast.getTextOfLatestToast());
        // Robolectric resets dialog tracking between tests, so null means this test showed no
        // dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(feeds, MtopServer.feeds().size());

        activity.finish();
        // Nothing was published, so finishing leaves the result as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
