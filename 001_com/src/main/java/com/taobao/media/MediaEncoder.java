/*
 * Each MediaEncoder owns one MediaEncodeLibrary and forwards every call to it. A caller runs one
 * of the Init variants, feeds data with EncodeVideoFrame or EncodeAudioFrame, then calls Finish.
 * The listener is static, so one registration serves every instance. Finish reports to whichever
 * listener is registered at the moment it completes.
 */
package com.taobao.media;

import android.content.Context;

/**
 * The media encoder: an MP4 writer fed NV21 video frames and PCM audio (time stamps in µs). The
 * encoding itself is the native library's (MediaEncodeLibrary); when a file is finished the
 * registered listener hears ndkNotify(), or ndkNotify(type, errorCode) when finishing failed.
 */
public class MediaEncoder {

    public interface OnNativeListener {
        void ndkNotify(int type, int errorCode);

        void ndkNotify();
    }

    public static final int NOTIFY_FINISH_ERROR = 1;

    /**
     * Shared by all instances; register and unregister replace it under the class lock.
     */
    private static OnNativeListener sListener;

    private final MediaEncodeLibrary mNative = new MediaEncodeLibrary();

    public static synchronized void registerNativeListener(OnNativeListener listener, Context context) {
        // Replaces any listener registered before.
        sListener = listener;
    }

    public static synchronized void unRegisterNativeListener() {
        sListener = null;
    }

    public int Init(String outputPath, long samRate, long channels, long bitsPerSample, int width, int height, int csp,
                    int framerate) {
        // Passes quality 0, no clipping and a rotation of 0.
        return InitWithClip(outputPath, samRate, channels, bitsPerSample, width, height, csp, framerate, 0, false, 0);
    }

    public int InitWithQuality(String outputPath, long samRate, long channels, long bitsPerSample, int width,
                               int height, int csp, int framerate, int quality) {
        return InitWithClip(outputPath, samRate, channels, bitsPerSample, width, height, csp, framerate, quality,
                false, 0);
    }

    /**
     * The full form that the other Init methods call; its return value comes from the native
     * library.
     */
    public int InitWithClip(String outputPath, long samRate, long channels, long bitsPerSample, int width, int height,
                            int csp, int framerate, int quality, boolean clipping, int degree) {
        return mNative.init(outputPath, samRate, channels, bitsPerSample, width, height, csp, framerate, quality,
                clipping, degree);
    }

    public long InputSamples() {
        return mNative.inputSamples();
    }

    public int EncodeVideoFrame(byte[] buf, long timestamp) {
        // Video frames carry no sample count, so 0 is passed in that slot.
        return mNative.encode(MediaEncodeLibrary.VIDEO, buf, 0, timestamp);
    }

    public int EncodeAudioFrame(byte[] buf, long samCount, long timestamp) {
        // samCount is the number of PCM samples in buf.
        return mNative.encode(MediaEncodeLibrary.AUDIO, buf, samCount, timestamp);
    }

    public int mergeMp4Files(String[] inMp4Files, String outMp4File) {
        return mNative.merge(inMp4Files, outMp4File);
    }

    public int Finish() {
        int ret = mNative.finish();
        OnNativeListener listener;
        // The listener is read under the class lock but called outside it, so listener code never
        // runs while holding that lock.
        synchronized (MediaEncoder.class) {
            listener = sListener;
        }
        if (listener != null) {
            // 0 means success; for example, ret 0 calls ndkNotify(), and ret -3 calls ndkNotify(1,
            // -3).
            if (ret == 0) {
                listener.ndkNotify();
            } else {
                listener.ndkNotify(NOTIFY_FINISH_ERROR, ret);
            }
        }
        return ret;
    }
}
