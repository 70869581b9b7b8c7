/*
 * Captures camera preview frames and feeds them to the mux encoder on a background thread.
 * onPreviewFrame, on the camera side, copies each frame into a three-slot VideoBuffer. startRecord
 * starts a handler thread whose MSG_RECORDER message runs writeDataToFile, which takes the next
 * stamped frame, encodes it and reposts itself. stopRecord clears the buffer stamps and quits the
 * thread, which ends that loop. The recorder must already hold a media profile when this object is
 * constructed, since the profile's frame size sizes the buffer.
 */
package com.taobao.av.logic.media;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taobao.av.common.TBAVThread;
import com.taobao.av.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * {@link Camera.PreviewCallback} video capture proxy
 */
public class TaoVideoRecorder implements Camera.PreviewCallback, Handler.Callback {
	private final static String TAG = "TaoVideoRecorder";
	private TaoMediaRecorder mTaoMediaRecorder;
	private VideoBuffer frameBuffer = null;
	private boolean hasVideoData = false;
    private TBAVThread mHandlerThread;
    /**
     * Delay in ms before the next poll after a frame was encoded; SMALL_RECORDER_INTERVAL is the
     * shorter retry delay used when no stamped frame was waiting.
     */
    public static final int NORMAL_RECORDER_INTERVAL = 50;
    public static final int SMALL_RECORDER_INTERVAL = 10;
	public TaoVideoRecorder(TaoMediaRecorder taoMediaRecorder) {
		mTaoMediaRecorder = taoMediaRecorder;
		TaoMediaProfile profile = mTaoMediaRecorder.getTaoMediaProfile();
		if(frameBuffer==null){
			frameBuffer = new VideoBuffer(profile.videoFrameWidth, profile.videoFrameHeight);
		}
	}
	/**
	 * 是否有视频数据
	 */
	public boolean isHasVideoData(){
		return hasVideoData;
	}
	
	/**
	 * Handle the preview frame
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The recorder's preview buffer is copied into the current slot and then returned to the
		// camera's callback queue, so the camera has a buffer for its next frame.
		if (data != null && data.length != 0) {
			if(SystemUtil.isApkDebugable()){
				Log.d(TAG, "onPreviewFrame >>> data length:" + data.length);
			}
			if(frameBuffer!=null)
				frameBuffer.setFrame(mTaoMediaRecorder.getPreBuffer());
			camera.addCallbackBuffer(mTaoMediaRecorder.getPreBuffer());
		} else {
			if(SystemUtil.isApkDebugable()){
				Log.d(TAG, "onPreviewFrame >>> data is null");
			}		
		}
	}

    public  static final int MSG_RECORDER = 1;
	public synchronized void startRecord() {
		// A live thread means recording is already running, so a second call does nothing; once
		// stopRecord has quit it, a new thread is created.
		if(mHandlerThread!=null&&mHandlerThread.isWXThreadAlive()){
			return;
		}
        mHandlerThread = new TBAVThread("recorderThread", this);
		hasVideoData = false;
		// The first poll waits 300 ms; every later poll is scheduled by writeDataToFile itself.
		mHandlerThread.getHandler().sendEmptyMessageDelayed(MSG_RECORDER, 300);
	}

	private void writeDataToFile() {
		mTaoMediaRecorder.getTaoMediaProfile();
		int interval = NORMAL_RECORDER_INTERVAL;
        VideoBuffer.VideoFrame videoFrame = frameBuffer.getFrame();
		if (videoFrame != null && videoFrame._frame !=null) {

			if (mTaoMediaRecorder.getTaoMuxEncoder() != null && videoFrame._frame != null
					&& videoFrame._frame.length > 0) {
				if(SystemUtil.isApkDebugable()){
					Log.d(TAG, "writeDataToFile  >>> begin write. video frame is not null, frame length:"
							+ videoFrame._frame.length + ", frame time:" + videoFrame._frameTime);
				}
				// Frame time is in ms from System.currentTimeMillis; TaoMuxEncoder multiplies it
				// by 1000 before the native call.
				mTaoMediaRecorder.getTaoMuxEncoder().encodeVideoFrame(videoFrame._frame, videoFrame._frameTime);
				if(SystemUtil.isApkDebugable()) {
					Log.d(TAG, "writeDataToFile  >>> end write. video frame is not null, frame length:"
							+ videoFrame._frame.length + ", frame time:" + videoFrame._frameTime);
				}
			}
			// Zeroing the stamp marks the slot as consumed, so getFrame returns null for it until
			// setFrame refills it.
			videoFrame.cleanTime();
			hasVideoData = true;
		} else {
            interval = SMALL_RECORDER_INTERVAL;
			if(SystemUtil.isApkDebugable()){
				Log.d(TAG, "writeDataToFile  >>> video frame is null, retry after 10ms");
			}
		}

		// Reposting keeps the loop running: after an encoded frame the next poll comes 50 ms
		// later, and after an empty poll 10 ms later.
		if(mHandlerThread!=null&&mHandlerThread.getHandler()!=null){
			mHandlerThread.getHandler().sendEmptyMessageDelayed(MSG_RECORDER, interval);
		}
	}

	public synchronized void stopRecord() {
		hasVideoData = false;
		// Clearing every stamp keeps stale frames from being encoded when recording restarts.
		if(frameBuffer!=null)
			frameBuffer.cleanAllTime();
		if(mHandlerThread!=null){
			mHandlerThread.quit();
		}
	}

	public void decodeToBitMap(byte[] data, int _width, int _height) {
		try {
			// Expects NV21 bytes of _width by _height; the whole image is compressed at JPEG
			// quality 80 and replaces any file already at the recorder's JPEG path.
			YuvImage image = new YuvImage(data, ImageFormat.NV21, _width, _height, null);
			if (image != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compressToJpeg(new Rect(0, 0, _width, _height), 80, stream);
				byte[] tmp = stream.toByteArray();
				File file = new File(mTaoMediaRecorder.getJpegFile());
				if (file.exists())
					file.delete();
				FileOutputStream fosjpg = new FileOutputStream(file);
				try {
					fosjpg.write(tmp);
				} finally {
					fosjpg.close();
				}
				stream.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
            case MSG_RECORDER:
                writeDataToFile();
                break;
            default:
                break;
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}
 }
