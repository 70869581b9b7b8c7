/*
 * Tests TaoVideoFilterActivity, which applies a colour filter to a recorded clip before
 * publishing. With a filter chosen, confirming encodes a filtered copy in the background and then
 * opens the publisher page. The test reads that copy's header and first video frame. With the
 * original chosen, the source file is sent straight away.
 */
package com.taobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taobao.taorecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTest {

    private File video;

    private Activity start() throws Exception {
        video = Videos.video("clip.mp4", 1000, 100);
        // pub_query becomes the query of the publisher URL.
        Intent intent = new Intent().putExtra("tempVideoPath", video.getPath()).putExtra("pub_query", "topic=Summer");
        return Robolectric.buildActivity(TaoVideoFilterActivity.class, intent).setup().get();
    }

    @Test
    public void aFilteredCopyIsEncodedAndPublished() throws Exception {
        Activity activity = start();
        RadioGroup filters = activity.findViewById(R.id.rg_filter_group);
        // Six filter buttons, of which the one with id 2 is the sunrise filter.
        assertEquals(6, filters.getChildCount());
        RadioButton sunrise = filters.findViewById(2);
        assertEquals(activity.getString(R.string.taorecorder_video_filter_richu), sunrise.getText().toString());

        sunrise.performClick();
        activity.findViewById(R.id.iv_ok).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        // Encoding runs off the main thread, so the test waits until the publisher has been
        // started.
        Videos.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent publisher = shadow.getNextStartedActivity();
        assertEquals("http://svideo.m.taobao.com/av/publisher.html?topic=Summer", publisher.getDataString());
        File encoded = new File(publisher.getStringExtra("tempVideoPath"));
        assertEquals("temp_filter.mp4", encoded.getName());

        // the encoder got the source's frames (64x48 at 20 fps, 0..100 ms) drawn through the filter
        DataInputStream in = new DataInputStream(new FileInputStream(encoded));
        byte[] magic = new byte[7];
        in.readFully(magic);
        assertEquals("TAOENC1", new String(magic, "US-ASCII"));
        assertEquals(64, in.readInt());
        assertEquals(48, in.readInt());
        // Skips 41 bytes of header fields the test does not check, to reach the first record.
        in.skipBytes(4 + 8 * 3 + 4 + 4 + 1 + 4);
        // A 'V' record is a video frame, and the first one's timestamp is 0.
        assertEquals('V', in.readByte());
        assertEquals(0, in.readLong());
        in.readLong();
        byte[] frame = new byte[in.readInt()];
        // The YUV 4:2:0 size: a full 64x48 Y plane of 3072 bytes plus quarter-size U and V planes
        // of 768 bytes each, 4608 in all.
        assertEquals(64 * 48 * 3 / 2, frame.length);
        in.readFully(frame);
        in.close();
        // sunrise warms the frame: its Y differs from the source's (200, 120, 40)
        assertNotEquals((66 * 200 + 129 * 120 + 25 * 40 + 128 >> 8) + 16, frame[0] & 0xff);

        // Feeding the publisher's OK back makes the filter activity end with RESULT_OK as well.
        shadow.receiveResult(publisher, Activity.RESULT_OK, publisher);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void theOriginalSendsTheSourceFile() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.iv_ok).performClick();
        // With no filter chosen, the publisher starts during the click itself, so no wait is
        // needed.
        Intent publisher = shadowOf(activity).getNextStartedActivity();
        assertNotNull(publisher);
        assertEquals(video.getPath(), publisher.getStringExtra("tempVideoPath"));
    }
}
