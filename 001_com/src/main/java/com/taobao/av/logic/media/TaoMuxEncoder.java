package com.taobao.av.logic.media;

import com.taobao.media.MediaEncoderMgr;

/**
 * <p>TaoMuxEncoder</p>
 */
public class TaoMuxEncoder {
    /** The mobile taobao media recorder */
    private TaoMediaRecorder mTaoMediaRecorder;

    /**
     * Constructor of TaoMuxEncoder
     *
     */
    public TaoMuxEncoder(TaoMediaRecorder iTaoMediaRecorder) {
        mTaoMediaRecorder = iTaoMediaRecorder;
    }

    /**
     * Initialises the native encoder for the output file; width and height are swapped for portrait hints
     *
     */
    public void createOutputFile() {

        // The profile is read once here, so it must be fully set before the output file is
        // created.
        TaoMediaProfile profile = mTaoMediaRecorder.getTaoMediaProfile();
        // colour space passed to the native encoder
        int colorSpace = 3;

        // Only a hint of 90 or 270 swaps the dimensions: a 640x480 profile goes to the encoder as
        // 480x640, with the hint passed on. Any other value, 180 included, takes the unrotated
        // call.
        if (mTaoMediaRecorder.getOrientationHint() == 90 || mTaoMediaRecorder.getOrientationHint() == 270) {
            MediaEncoderMgr.Init(mTaoMediaRecorder.getOutputFile(), profile.audioSampleRate,
                    profile.getAudioChannelCount(), profile.getEncodeBitsPerSample(), profile.videoFrameHeight,
                    profile.videoFrameWidth, colorSpace, profile.videoFrameRate,
                    profile.quality, true, mTaoMediaRecorder.getOrientationHint());
        } else {
            MediaEncoderMgr.Init(mTaoMediaRecorder.getOutputFile(), profile.audioSampleRate,
                    profile.getAudioChannelCount(), profile.getEncodeBitsPerSample(), profile.videoFrameWidth,
                    profile.videoFrameHeight, colorSpace, profile.videoFrameRate,
                    profile.quality);
        }
    }

    /**
     * Close
     *
     */
    public void close() {
        MediaEncoderMgr.Finish();
    }

    /**
     * Encode video frame.
     *
     */
    public int encodeVideoFrame(byte[] iVideoBuffer, long iVideoTimeStamp) {
        // A millisecond timestamp is scaled by 1000, so 1500 ms reaches the encoder as 1500000.
        return MediaEncoderMgr.EncodeVideoFrame(iVideoBuffer, iVideoTimeStamp * 1000);
    }

    /**
     * Encode audio frame.
     *
     */
    public int encodeAudioFrame(byte[] iAudioBuffer, long iAudioSamCount, long iTimeStamp) {
        // Same scaling as for video: iTimeStamp is multiplied by 1000.
        return MediaEncoderMgr.EncodeAudioFrame(iAudioBuffer, iAudioSamCount, iTimeStamp * 1000);
    }
}
