/*
 * Tests IMPlayRecordVideoActivity, the preview of a recorded video. In the default type, pressing
 * send returns the video's upload ID to the caller and starts an upload. The test follows the
 * upload's status through local broadcasts collected by uploadResults, then checks the stored
 * video and cover against the originals. In the Wangxin type, send only records a statistics hit.
 */
package com.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.taobao.Videos;
import com.taobao.taorecorder.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServers;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class IMPreviewTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    /** The upload status broadcasts sent from now on, in order. */
    private static List<Intent> uploadResults() {
        // LocalBroadcastManager fills this list on the main thread; it must be set up before the
        // action that broadcasts, so nothing is missed.
        final List<Intent> results = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(IVideoProtocal.ST_UPLOAD_RESULT_ACTION));
        return results;
    }

    @Test
    public void sendReturnsTheVideoAndTheReceiverUploadsIt() throws Exception {
        final List<Intent> results = uploadResults();
        File video = Videos.video("clip.mp4", 150000, 3000);
        File cover = Videos.video("cover.jpg", 30000, 0);
        Intent intent = new Intent().putExtra("videoPath", video.getPath()).putExtra("framePicPath", cover.getPath())
                .putExtra("videoSize", 150000).putExtra("videoDuration", 3).putExtra("uploadID", "u1");
        Activity activity = Robolectric.buildActivity(IMPlayRecordVideoActivity.class, intent).setup().get();
        // The size label divides by 1024 and cuts to one decimal without rounding: 150000 / 1024 =
        // 146.48..., shown as 146.4KB.
        assertEquals("146.4KB", ((android.widget.TextView) activity.findViewById(R.id.size_video)).getText().toString());

        activity.findViewById(R.id.tv_previewok).performClick();
        // Send finishes the preview at once with RESULT_OK and the uploadID, and the upload goes
        // on after it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("u1", shadowOf(activity).getResultIntent().getStringExtra("uploadID"));

        // Waits until the latest broadcast's status is 12 or above; the asserts below then require
        // success.
        Videos.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty() && results.get(results.size() - 1).getIntExtra("uploadStatus", 0) >= 12;
            }
        });
        assertEquals(IVideoProtocal.UPLOAD_INIT, results.get(0).getIntExtra("uploadStatus", 0));
        Intent done = results.get(results.size() - 1);
        assertEquals(IVideoProtocal.UPLOAD_SUCCESS, done.getIntExtra("uploadStatus", 0));
        assertEquals(100, done.getIntExtra("uploadProgress", 0));
        assertEquals("u1", done.getStringExtra("uploadID"));
        // The server's stored copies are found through the paths carried in the final broadcast.
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(UploadServer.stored(done.getStringExtra("videoPath")).toPath()));
        assertArrayEquals(Files.readAllBytes(cover.toPath()),
                Files.readAllBytes(UploadServer.stored(done.getStringExtra("framePicPath")).toPath()));
        // Progress must never fall between consecutive broadcasts; the first broadcast, the init
        // one, is left out of the comparison.
        for (int i = 2; i < results.size(); i++) {
            assertTrue(results.get(i).getIntExtra("uploadProgress", 0) >= results.get(i - 1).getIntExtra("uploadProgress", 0));
        }
    }

    @Test
    public void forWangxinSendOnlyCountsTheClick() throws Exception {
        // CURRENT_TYPE is static, so the finally block restores the Shoutao default for the other
        // tests.
        Config.CURRENT_TYPE = Constant.WANGXIN_TYPE;
        try {
            final List<Intent> results = uploadResults();
            Intent intent = new Intent().putExtra("videoPath", Videos.video("clip.mp4", 1000, 1000).getPath());
            Activity activity = Robolectric.buildActivity(IMPlayRecordVideoActivity.class, intent).setup().get();
            activity.findViewById(R.id.tv_previewok).performClick();
            // Lets posted main-thread work run, so any upload broadcast would already be in
            // results.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(results.isEmpty());
            // The last statistics hit must be the send button's click.
            assertEquals("ctrlClicked IMPlayRecordVideo Button Video_Send",
                    com.taobao.statistic.TBS.hits().get(com.taobao.statistic.TBS.hits().size() - 1));
        } finally {
            Config.CURRENT_TYPE = Constant.SHOUTAO_TYPE;
        }
    }
}
