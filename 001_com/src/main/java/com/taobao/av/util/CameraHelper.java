/*
 * Wraps the legacy android.hardware.Camera API: finding and opening a camera by facing, turning
 * display rotation and sensor orientation into a preview rotation, and picking preview sizes,
 * frame rates, focus and flash modes from what a Camera.Parameters reports as supported. Most
 * methods are static and keep no state. Each choosing helper returns a value or null, and the
 * matching set helper writes that choice into the passed Parameters, which the caller still has to
 * hand to the camera. Version checks skip features that the running API level lacks.
 */
package com.taobao.av.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {

	/**
	 * Returns the index of the first camera with the given facing, or -1 when none matches;
	 * callers below treat a negative index as "not found".
	 */
	static public int findCameraByFacing(int facing) {
		CameraInfo info = new CameraInfo();
		int len = Camera.getNumberOfCameras();
		for (int i = 0; i < len; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return i;
		}

		return -1;
	}

	static public Camera openCamera(int id) {
		try {
			// Any failure to open, such as a busy camera or refused access, is caught and reported
			// as null.
			return Camera.open(id);
		} catch (Throwable tr) {
			return null;
		}
	}

	static public Camera openCameraByFacing(int facing) {
		int i = findCameraByFacing(facing);
		if (i < 0)
			return null;
		return openCamera(i);
	}

	static public boolean hasCameraFacing(int facing) {
		return findCameraByFacing(facing) >= 0;
	}

	/**
	 * Sensor mounting angle in degrees, as CameraInfo reports it.
	 */
	public int getCameraRotation(int id) {
		CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(id, cameraInfo);
		return cameraInfo.orientation;
	}

	public boolean getCameraMirrored(int id) {
		CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(id, cameraInfo);
		// Only front cameras count as mirrored.
		return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * Maps the default display's Surface.ROTATION_* constant to degrees; an unrecognised value
	 * gives 0.
	 */
	static public int getDisplayRotation(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int rotation_id = wm.getDefaultDisplay().getRotation();
		int rotation = 0;
		switch (rotation_id) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		default:
			break;
		}
		return rotation;
	}

	/**
	 * Example, front camera with orientation 270 and display at 90: (270+90)%360 = 0, then
	 * (360-0)%360 = 0. Back camera with orientation 90 and display at 0: (90-0+360)%360 = 90.
	 */
	static public int getCameraDisplayOrientation(int display_rotation,
			CameraInfo info) {
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + display_rotation) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Adding 360 before the modulo keeps the result non-negative, e.g. orientation 90 with
			// display 270 gives (90-270+360)%360 = 180.
			result = (info.orientation - display_rotation + 360) % 360;
		}
		return result;
	}

	static public int getCameraDisplayOrientation(Context context,
			CameraInfo info) {
		int display_rotation = getDisplayRotation(context);
		return getCameraDisplayOrientation(display_rotation, info);
	}

	static public void setCameraDisplayOrientation(Context context,
			Camera camera, CameraInfo info) {
		int result = getCameraDisplayOrientation(context, info);
		camera.setDisplayOrientation(result);
	}

	static public void setCameraDisplayOrientation(Context context, int id,
			Camera camera) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(id, info);
		setCameraDisplayOrientation(context, camera, info);
	}

	/**
	 * When cameraId equals SystemUtil.getCameraFacingFront() this returns a fixed 270 without
	 * reading camera info. Other ids use the back-camera formula, e.g. orientation 90 with the
	 * display at ROTATION_90 gives (90-90+360)%360 = 0.
	 */
	static public int getFacingBackDegrees(Activity activity, int cameraId) {
		if (cameraId == SystemUtil.getCameraFacingFront()) {
			return 270;
		}
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		// This switch has no default case, so an unrecognised rotation leaves degrees at 0.
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = (info.orientation - degrees + 360) % 360;
		return result;
	}

	/**
	 * Exact match only: returns the supported preview size equal to width by height, or null if
	 * there is none.
	 */
	static public Camera.Size choosePreviewSizeByProfile(
			Camera.Parameters params, int width, int height) {
		List<Camera.Size> size_list = params.getSupportedPreviewSizes();
		Camera.Size valid_list = null;
		for (Camera.Size item : size_list) {
			if (item.width == width && item.height == height) {
				valid_list = item;
				break;
			}
		}
		return valid_list;
	}

	/**
	 * Keeps sizes at least width by height in both dimensions and not square, sorted by ascending
	 * pixel area, so index 0 is the smallest fit. Example, asking 640x480 from 1280x720, 640x480,
	 * 480x480 and 320x240 gives [640x480, 1280x720]. An empty array means nothing qualified.
	 */
	static public Camera.Size[] choosePreviewSize(Camera.Parameters params,
			int width, int height) {
		List<Camera.Size> size_list = params.getSupportedPreviewSizes();
		ArrayList<Camera.Size> valid_list = new ArrayList<Camera.Size>();
		for (Camera.Size item : size_list) {
			if (item.width < width || item.height < height
					|| item.height == item.width)
				continue;
			valid_list.add(item);
		}

		Camera.Size size_array[] = valid_list.toArray(new Camera.Size[0]);
		java.util.Arrays.sort(size_array, new Comparator<Camera.Size>() {
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return (lhs.width * lhs.height) - (rhs.width * rhs.height);
			}
		});
		return size_array;

	}

	@SuppressLint("NewApi")
	static public Camera.Size choosePreviewSizeByUser(
			Camera.Parameters params, int width, int height) {
		List<Camera.Size> size_list = null;
		// On API 11+ video sizes are tried first; getSupportedVideoSizes returns null when the
		// camera has no separate video sizes, and preview sizes are used then.
		if (Build.VERSION.SDK_INT >= 11) {
			size_list = params.getSupportedVideoSizes();
		}
		if (size_list == null)
			size_list = params.getSupportedPreviewSizes();
		if (size_list == null)
			return null;

		ArrayList<Camera.Size> valid_list = new ArrayList<Camera.Size>();
		for (Camera.Size item : size_list) {
			if (item.width < width || item.height < height
					|| item.height == item.width)
				continue;
			valid_list.add(item);
		}
		Camera.Size size_array[] = valid_list.toArray(new Camera.Size[0]);
		java.util.Arrays.sort(size_array, new Comparator<Camera.Size>() {
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return (lhs.width * lhs.height) - (rhs.width * rhs.height);
			}
		});
		// Same filter and order as choosePreviewSize, but only the smallest fitting size is
		// returned, or null.
		return size_array.length > 0 ? size_array[0] : null;
	}

	@SuppressLint("NewApi")
	static public void setupAutoBalanceLock(Camera.Parameters cameraParams) {
		if (Build.VERSION.SDK_INT < 14)
			return;

		if (!cameraParams.isAutoWhiteBalanceLockSupported())
			return;

		cameraParams.setAutoWhiteBalanceLock(true);
	}

	@SuppressLint("NewApi")
	static public void setupVideoStabilization(Camera.Parameters cameraParams) {
		if (Build.VERSION.SDK_INT < 15) {
			return;
		}

		if (!cameraParams.isVideoStabilizationSupported())
			return;

		cameraParams.setVideoStabilization(true);
	}

	static public void setupCameraSurface(SurfaceHolder holder) {
		// From API 11 the surface type is set automatically, so the push-buffers type is set only
		// on older versions.
		if (Build.VERSION.SDK_INT >= 11)
			return;

		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// frame rate is in frames per second
	static public void setPreviewFrameRate5(Camera.Parameters params,
			final int frameRate) {
		List<Integer> supported_list = params.getSupportedPreviewFrameRates();
		// The score is the negated distance from frameRate, and the comparator puts higher scores
		// first, so the closest supported rate sorts to the front. Example: a target of 30 with
		// {15, 24, 30} picks 30, and with {15, 24} it picks 24.
		Collections.sort(supported_list, new Comparator<Integer>() {
			private int getScore(int value) {
				return -Math.abs(value - frameRate);
			}

			public int compare(Integer lhs, Integer rhs) {
				return getScore(rhs) - getScore(lhs);
			}
		});
		params.setPreviewFrameRate(supported_list.get(0));
	}

	static public void setPreviewFrameRate9(final Camera.Parameters params,
			final int target_fps) {

		// Ranges come in thousandths of a frame per second, the same unit as target_fps.
		List<int[]> supported_list = params.getSupportedPreviewFpsRange();
		Collections.sort(supported_list, new Comparator<int[]>() {
			// Ranges wholly above the target score minus their minimum, ranges wholly below score
			// their maximum minus twice the target, and ranges containing the target score the
			// target minus their width. Example at 30000: [30000,30000] scores 30000,
			// [15000,30000] scores 15000, [7000,15000] scores -45000.
			private int getScore(int[] value) {
				// in range, the narrower the better
				// out of range the closer the better
				if (value[0] > target_fps) {
					return -value[0];
				} else if (value[1] < target_fps) {
					return value[1] - 2 * target_fps;
				} else {
					int distance = target_fps - (value[1] - value[0]);
					return distance;
				}
			}

			public int compare(int[] lhs, int[] rhs) {
				return getScore(rhs) - getScore(lhs);
			}
		});

		// After sorting, the first range is the best-scoring one and is applied as min and max.
		int[] value = supported_list.get(0);
		params.setPreviewFpsRange(value[0], value[1]);
	}

	static public void setPreviewFrameRate(Camera.Parameters params,
			final int frameRate) {
		// frame rate is in frames per second,
		int target_fps = frameRate * 1000;

		// The single-rate setting is applied first; on API 9+ the fps range is also set, using
		// target_fps in thousandths (30 becomes 30000).
		setPreviewFrameRate5(params, frameRate);

		if (Build.VERSION.SDK_INT >= 9) {
			setPreviewFrameRate9(params, target_fps);
		}
	}

	/**
	 * Candidates are tried in the order given, so argument order is priority order; null when the
	 * list contains none of them.
	 */
	static public String findString(List<String> list, String... candidate_list) {
		for (String item : candidate_list) {
			if (list.contains(item)) {
				return item;
			}
		}
		return null;
	}

	static public String chooseFocusMode(Camera.Parameters params) {
		List<String> modes = params.getSupportedFocusModes();
		// Prefers continuous video focus, then continuous picture, then auto; null when none is
		// supported.
		return findString(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
				Camera.Parameters.FOCUS_MODE_AUTO);
	}

	static public String setFocusMode(Camera.Parameters params) {
		String mode = chooseFocusMode(params);
		// With no preferred mode supported, the focus mode is left unchanged and null is returned.
		if (mode != null) {
			params.setFocusMode(mode);
		}
		return mode;
	}

	@TargetApi(14)
	static public void setFocusArea(Camera.Parameters params, Rect rect) {
		if (Build.VERSION.SDK_INT < 14)
			return;

		// Camera.Area takes rect in the driver's -1000 to 1000 coordinates; with a single area the
		// weight of 1 ranks nothing.
		Camera.Area focus_area = new Camera.Area(rect, 1);
		int focus_area_count_max = params.getMaxNumFocusAreas();
		// A camera that reports zero focus areas gets no area set.
		if (focus_area_count_max < 1)
			return;
		params.setFocusAreas(Arrays.asList(focus_area));
	}

	static public String chooseFlashlightMode(Camera.Parameters params,
			boolean enabled) {
		// getSupportedFlashModes returns null on a camera without flash, so this returns null too.
		List<String> supported_list = params.getSupportedFlashModes();
		if (supported_list == null)
			return null;

		// Turning on prefers torch, then on, red-eye and auto; turning off prefers off, then auto.
		if (enabled) {
			return findString(supported_list, Camera.Parameters.FLASH_MODE_TORCH,
					Camera.Parameters.FLASH_MODE_ON,
					Camera.Parameters.FLASH_MODE_RED_EYE,
					Camera.Parameters.FLASH_MODE_AUTO);
		} else {
			return findString(supported_list, Camera.Parameters.FLASH_MODE_OFF,
					Camera.Parameters.FLASH_MODE_AUTO);
		}
	}

	static public boolean isFlashlightSupported(Camera.Parameters params) {
		return chooseFlashlightMode(params, true) != null;
	}

	static public String setFlashlightMode(Camera.Parameters params,
			boolean enabled) {
		String mode = chooseFlashlightMode(params, enabled);
		if (mode != null) {
			params.setFlashMode(mode);
		}

		return mode;
	}

	static public boolean getFlashlightOn(Camera.Parameters params) {
		String mode = params.getFlashMode();
		// Any mode other than off, including auto, counts as on.
		return mode != null && !mode.equals(Camera.Parameters.FLASH_MODE_OFF);
	}
	
	/**
	 * Builds in m a transform that centres on the origin, undoes the display rotation, mirrors
	 * horizontally for a front camera and moves back by half the preview size. At 90 or 270 the
	 * first shift uses swapped halves because the surface has width and height exchanged. Example,
	 * 640x480 back camera at 90: surface point (0,0) goes to (-240,-320), rotates to (-320,240),
	 * then ends at (0,480).
	 */
	static public void getSurfaceToPreviewDataTransform(Matrix m, int camera_display_orientation,
			int camera_facing, int preview_width, int preview_height) {
		float half_w = preview_width / 2.0f;
		float half_h = preview_height / 2.0f;
		
		m.reset();
		switch( camera_display_orientation) {
		case 90:
		case 270:
			m.setTranslate(-half_h, -half_w);
			break;
		default:
			m.setTranslate(-half_w, -half_h);
			break;
		}
		
		m.postRotate(-camera_display_orientation);
		if( camera_facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
			m.postScale(-1, 1);
		}
		m.postTranslate(half_w, half_h);
	}


}
