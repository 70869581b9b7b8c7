package com.alibaba.sdk.android.msf.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The device camera for CameraActivity: one process-wide instance (init, then get). It opens the
 * back camera onto the preview surface, focuses again and again while previewing (each finished
 * focus posts the caller's message, the caller asks for the next), and takes a JPEG that
 * PictureCallback hands to the caller's handler.
 */
public final class CameraManager {

	/** The pause between one finished focus and the message that asks for the next. */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager;

	private final PictureCallback pictureCallback = new PictureCallback();
	private Camera camera;
	private boolean previewing;

	/** Makes the instance once; the camera itself needs no context. */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back camera");
			}
		}
		camera.setPreviewDisplay(holder);
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/** Focuses once; then message goes to handler (after a pause), whether or not it focused. */
	public void requestAutoFocus(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera focused) {
					handler.sendEmptyMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
				}
			});
		}
	}

	/** Takes a picture; its JPEG bytes go to handler as message's obj. The preview stops. */
	public void requestPictureCallback(Handler handler, int message) {
		if (camera != null && previewing) {
			pictureCallback.setHandler(handler, message);
			camera.takePicture(null, null, pictureCallback);
			previewing = false;
		}
	}
}
