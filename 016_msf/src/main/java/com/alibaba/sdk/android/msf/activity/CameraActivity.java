/*
 * Captures one photo and hands it back to the calling activity. The camera opens only once a
 * preview surface exists. That happens either directly in onResume when hasSurface is already set,
 * or later from surfaceCreated after the callback is registered. Focus and capture requests go to
 * CameraManager with mHandler and resource-id message codes. The captured bytes come back on
 * mHandler, are compressed with BitmapUtil.comp and returned as the "imgbtye" extra. onPause stops
 * the preview and closes the driver, so every resume must open it again.
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.alibaba.sdk.android.msf.camera.CameraManager;
import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.io.IOException;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * Set only in surfaceCreated; it keeps a second surfaceCreated call from opening the camera
	 * twice and lets onResume open it without waiting for a callback.
	 */
	private boolean hasSurface;

	private SurfaceView surfaceView;

	private Handler mHandler;
	private State state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getRLayout("msf_activity_camera"));
		initHandler();
		CameraManager.init(getApplication());
		Button backButton = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		Button paizhaoButton = (Button) findViewById(ResourceUtils.getRId("msf_paizhao"));
		paizhaoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePic();
			}
		});
		hasSurface = false;
		initProgressDialog();
	}

	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The message codes are ids looked up by name at runtime, not compile-time
				// constants, so they are compared in an if chain rather than used as switch
				// labels; an auto-focus message simply requests the next focus.
				if (msg.what == ResourceUtils.getRId("msf_auto_focus")) {
					// 一次聚焦
					CameraManager.get().requestAutoFocus(this, ResourceUtils.getRId("msf_auto_focus"));
				} else if (msg.what == ResourceUtils.getRId("msf_take_picure")) {
					// Only a byte array payload is handled; any other object ends the message
					// without a result.
					if (msg.obj instanceof byte[]) {
						byte[] data = (byte[]) msg.obj;
						Log.e("IMG", data.length + "");
						// The compressed array replaces the raw capture, so the caller receives
						// the smaller bytes.
						data = BitmapUtil.comp(data, 100);
						Log.e("IMG after", data.length + "");
						Intent intent = new Intent(CameraActivity.this, VerifyBySdkActivity.class);
						intent.putExtra("imgbtye", data);
						// -1 is Activity.RESULT_OK, which tells the caller the intent carries an
						// image.
						setResult(-1, intent);
						finish();
						overridePendingTransition(-1, -1);
					}
				}
			}

		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// surface 初始化
		surfaceView = (SurfaceView) findViewById(ResourceUtils.getRId("msf_preview_view"));
		SurfaceHolder surfaceHolder = surfaceView.getHolder();// 拿到surfaceholder
		// When the surface already exists its callback will not fire again, so the camera must be
		// opened here.
		if (hasSurface) {
			initCamera(surfaceHolder);// 已经存在则初始化
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		state = State.DONE;
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	/**
	 * The preview is stopped first, and a failure there is only printed, so stopping before the
	 * camera is open does not block the reopen that follows; focus is then requested again for the
	 * new surface size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		try {
			CameraManager.get().stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			initCamera(surfaceView.getHolder());
			CameraManager.get().requestAutoFocus(mHandler, ResourceUtils.getRId("msf_auto_focus"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Opens the driver, starts the preview and asks for the first focus; an IOException or
	 * RuntimeException is only logged, which leaves the screen without a preview.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			state = State.SUCCESS;
			CameraManager.get().startPreview();
			CameraManager.get().requestAutoFocus(mHandler, ResourceUtils.getRId("msf_auto_focus"));
		} catch (IOException ioe) {
			Log.e(CameraActivity.class.getSimpleName(), "", ioe);

		} catch (RuntimeException e) {
			Log.e(CameraActivity.class.getSimpleName(), "", e);
		}
	}

	/**
	 * The picture arrives later, asynchronously, as an msf_take_picure message on mHandler, where
	 * it is compressed and returned.
	 */
	private void takePic() {
		state = State.DONE;
		CameraManager.get().requestPictureCallback(mHandler, ResourceUtils.getRId("msf_take_picure"));
	}

}
