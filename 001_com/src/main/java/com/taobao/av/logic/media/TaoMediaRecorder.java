package com.taobao.av.logic.media;

/**
 * One recording: its profile, where the video and its JPEG cover go, the orientation hint for the
 * encoder, the camera's preview buffer (one NV21 frame) and the encoder that writes the file.
 */
public class TaoMediaRecorder {

    private final TaoMediaProfile mProfile;
    private final String mOutputFile;
    private final String mJpegFile;
    private final int mOrientationHint;
    private final byte[] mPreBuffer;
    private final TaoMuxEncoder mTaoMuxEncoder;

    public TaoMediaRecorder(TaoMediaProfile profile, String outputFile, String jpegFile, int orientationHint) {
        mProfile = profile;
        mOutputFile = outputFile;
        mJpegFile = jpegFile;
        mOrientationHint = orientationHint;
        mPreBuffer = new byte[profile.videoFrameWidth * profile.videoFrameHeight * 3 / 2];
        mTaoMuxEncoder = new TaoMuxEncoder(this);
    }

    public TaoMediaProfile getTaoMediaProfile() {
        return mProfile;
    }

    public String getOutputFile() {
        return mOutputFile;
    }

    public String getJpegFile() {
        return mJpegFile;
    }

    public int getOrientationHint() {
        return mOrientationHint;
    }

    public byte[] getPreBuffer() {
        return mPreBuffer;
    }

    public TaoMuxEncoder getTaoMuxEncoder() {
        return mTaoMuxEncoder;
    }
}
