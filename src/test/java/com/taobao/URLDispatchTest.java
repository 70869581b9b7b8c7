/*
 * Robolectric tests for URLDispatchActivity. Opened with a dispatch URL, it requests permissions
 * and starts an ACTION_GET_CONTENT picker. A picked video is accepted only if it is at most 60000
 * ms long, at most 20 MiB and an .mp4 file. An accepted file goes to the publisher URL with a
 * tempVideoPath extra, and the publisher's result is passed back as the dispatcher's own. A
 * refused file shows a toast and the picker opens again.
 */
package com.taobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taobao.taorecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class URLDispatchTest {

    private static final String URL = "http://svideo.m.taobao.com/av/dispatch.html?topic=Summer";

    /**
     * Returns the shadow so that tests can read the intents the activity starts and feed results
     * back into it.
     */
    private static ShadowActivity start() {
        Activity activity = Robolectric.buildActivity(URLDispatchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        return shadowOf(activity);
    }

    /**
     * Answers the picker with the file's Uri and returns whatever the dispatcher starts next,
     * either the publisher or the picker again.
     */
    private static Intent pick(ShadowActivity dispatch, File video) {
        Intent picker = dispatch.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        dispatch.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return dispatch.getNextStartedActivity();
    }

    @Test
    public void aPickedVideoGoesToThePublisherAndItsResultBack() throws Exception {
        ShadowActivity dispatch = start();
        assertTrue(Arrays.asList(dispatch.getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // 20971520 bytes and 60000 ms are exactly at the limits and are accepted; the refused
        // cases use 20971521 bytes and 60001 ms, so both limits are inclusive.
        File video = Videos.video("clip.mp4", 20 * 1024 * 1024, 60000);

        Intent publisher = pick(dispatch, video);
        assertEquals(URL.replace("dispatch", "publisher"), publisher.getDataString());
        assertEquals(video.getPath(), publisher.getStringExtra("tempVideoPath"));
        // The publisher intent must resolve through the manifest to TaoPlayRecordVideoActivity,
        // not only carry the right URL.
        assertEquals(TaoPlayRecordVideoActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(publisher, 0).activityInfo.name);

        // The publisher intent itself serves as the result data, so its tempVideoPath extra is
        // what must come back in the dispatcher's result.
        dispatch.receiveResult(publisher, Activity.RESULT_OK, publisher);
        assertEquals(Activity.RESULT_OK, dispatch.getResultCode());
        assertEquals(video.getPath(), dispatch.getResultIntent().getStringExtra("tempVideoPath"));
    }

    @Test
    public void videosTooLongTooBigOrNotMp4AreRefused() throws Exception {
        ShadowActivity dispatch = start();
        Object[][] cases = {
                {Videos.video("long.mp4", 1000, 60001), R.string.taorecorder_video_time_limit},
                {Videos.video("big.mp4", 20 * 1024 * 1024 + 1, 1000), R.string.taorecorder_video_size_limit},
                {Videos.video("clip.avi", 1000, 1000), R.string.taorecorder_video_format_limit},
        };
        for (Object[] c : cases) {
            Intent next = pick(dispatch, (File) c[0]);
            assertEquals(RuntimeEnvironment.getApplication().getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
            // the picker opens again
            assertEquals(Intent.ACTION_GET_CONTENT, next.getAction());
            // Cancelling the reopened picker ends that run; a new activity is then built, so each
            // case starts without the previous one's state.
            dispatch.receiveResult(next, Activity.RESULT_CANCELED, null);
            dispatch = start();
        }
    }
}
