/*
 * Previews a video and writes a filtered copy of it. While the surface exists, a looping
 * MediaPlayer shows the source. onStartRecord releases that player and starts a thread. The thread
 * samples the source every 1000 / FRAME_RATE ms with MediaMetadataRetriever, filters each frame,
 * converts it to NV21 and hands it to MediaEncoderMgr, calling Init before the first frame and
 * Finish after the last.
 */
package com.taobao.av.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taobao.media.FilterRenderer;
import com.taobao.media.MediaEncoderMgr;

/**
 * Plays the source video in a loop while the surface lives, and on onStartRecord writes the
 * filtered copy: each frame of the source, drawn through the chosen filter (FilterRenderer), goes
 * to the encoder as NV21 at FRAME_RATE; finishing the file makes the encoder notify its listener.
 */
public class FilterSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "FilterSurfaceView";
    /**
     * Used both as the sampling step (1000 / 20 = 50 ms between frames) and as the frame rate
     * handed to the encoder.
     */
    public static final int FRAME_RATE = 20;

    private final String mSrcPath;
    private final String mOutPath;
    /**
     * Volatile, so a write from any thread is seen by the next read in onStartRecord.
     */
    private volatile int mFilter;
    private MediaPlayer mPlayer;
    /**
     * True between surfaceCreated and surfaceDestroyed; onPreviewRestart starts no player while it
     * is false.
     */
    private boolean mSurfaceReady;

    public FilterSurfaceView(Context context, String srcPath, String outPath) {
        super(context);
        mSrcPath = srcPath;
        mOutPath = outPath;
        getHolder().addCallback(this);
    }

    public void setFilter(int filter) {
        mFilter = filter;
    }

    public void onStartRecord() {
        // The preview player is released before encoding starts and is not restarted here;
        // onPreviewRestart does that.
        onPreviewStop();
        // The filter is read once here, so a setFilter after this call does not change the file
        // being written.
        final int filter = mFilter;
        new Thread("filter-encode") {
            @Override
            public void run() {
                encode(filter);
            }
        }.start();
    }

    public void onPreviewStop() {
        // Does nothing when no player exists, so it can run before any preview or twice in a row.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void onPreviewRestart() {
        onPreviewStop();
        if (mSurfaceReady) {
            try {
                mPlayer = new MediaPlayer();
                // The display is set before prepare so playback draws on this view; looping
                // replays the source until it is stopped.
                mPlayer.setDisplay(getHolder());
                mPlayer.setLooping(true);
                mPlayer.setDataSource(mSrcPath);
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                Log.e(TAG, "can't play " + mSrcPath, e);
                // Releases the half-set-up player so that mPlayer is null after a failed start.
                onPreviewStop();
            }
        }
    }

    public void destroyed() {
        onPreviewStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        onPreviewRestart();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so a later onPreviewRestart won't attach a player to the destroyed
        // surface.
        mSurfaceReady = false;
        onPreviewStop();
    }

    private void encode(int filter) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long durationMs = 0;
        try {
            retriever.setDataSource(mSrcPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration or an unreadable source leaves 0, so the loop below asks only for
            // the frame at 0 ms.
            durationMs = duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            Log.e(TAG, "can't read " + mSrcPath, e);
        }
        boolean inited = false;
        // Example: a 2000 ms source is sampled at 0, 50, ..., 2000 ms, which is 41 frames, because
        // the end time is included.
        for (long ms = 0; ms <= durationMs; ms += 1000 / FRAME_RATE) {
            Bitmap frame = null;
            try {
                // getFrameAtTime takes microseconds, hence ms * 1000; OPTION_CLOSEST asks for the
                // frame nearest that time, not the nearest key frame.
                frame = retriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (Exception e) {
                Log.e(TAG, "no frame at " + ms, e);
            }
            if (frame == null) {
                // Times that yield no frame are skipped and do not initialise the encoder.
                continue;
            }
            Bitmap filtered = FilterRenderer.render(frame, filter);
            // Rounded down to even because NV21 chroma covers 2×2 blocks: 721 × 405 becomes 720 ×
            // 404.
            int width = filtered.getWidth() & ~1;
            int height = filtered.getHeight() & ~1;
            if (!inited) {
                // Runs once, with the size of the first frame that decodes; the audio arguments
                // are 44100 Hz, 1 channel and 16 bits.
                MediaEncoderMgr.Init(mOutPath, 44100, 1, 16, width, height, 3, FRAME_RATE);
                inited = true;
            }
            // The time stamp is the sample time in microseconds, so the output keeps the source's
            // timing.
            MediaEncoderMgr.EncodeVideoFrame(nv21(filtered, width, height), ms * 1000);
        }
        if (!inited) {
            // When no frame decoded, the encoder is still initialised, at 0 × 0, so Finish always
            // follows an Init.
            MediaEncoderMgr.Init(mOutPath, 44100, 1, 16, 0, 0, 3, FRAME_RATE);
        }
        try {
            retriever.release();
        } catch (Exception e) {
            // released already
        }
        // Reached on every path after the loop, including when no frame decoded.
        MediaEncoderMgr.Finish();
    }

    /** The top-left width x height of the bitmap as NV21: the Y plane, then interleaved V and U at half size. */
    static byte[] nv21(Bitmap bitmap, int width, int height) {
        // getPixels fills packed ARGB ints from the top-left corner, with a row stride of width.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        // The VU plane starts right after the width*height Y bytes and gets one pair per 2×2
        // block: 4 × 2 pixels give 8 Y bytes plus 2 pairs, 12 bytes in all.
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 limited-range luma: white (255, 255, 255) gives (220*255 + 128)
                // >> 8 = 219, plus 16 = 235.
                yuv[j * width + i] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // Chroma is taken from the top-left pixel of each 2×2 block, with V written before
                // U as NV21 orders them.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuv[uv++] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    yuv[uv++] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                }
            }
        }
        return yuv;
    }
}
