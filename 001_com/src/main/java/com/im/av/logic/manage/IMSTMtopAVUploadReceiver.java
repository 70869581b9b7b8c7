/*
 * Takes a broadcast that names a local video file and a cover-frame file, checks that both are
 * existing local files, and passes them to IMSTAVMtopUploadManager with a listener that turns
 * upload callbacks into local broadcasts. Every callback writes its results into the intent it
 * received, so extras such as the remote cover URL carry into later broadcasts. Each broadcast is
 * a clone that gets a fixed action and an uploadStatus code. Progress is weighted by file size, so
 * the cover and the video share one 0 to 100 scale.
 */
package com.im.av.logic.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.im.Config;
import com.im.av.common.IUploadListener;

import java.io.File;

import mtopsdk.mtop.upload.domain.UploadFileInfo;

public class IMSTMtopAVUploadReceiver extends BroadcastReceiver {

	private String TAG = "UploadReceiver";

	/**
	 * A rejected input ends the method with no broadcast, so the sender gets no result for an
	 * empty path, an http path or a missing file.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Acts only when Config.CURRENT_TYPE equals 1.
		if (Config.CURRENT_TYPE != 1) {
			return;
		}

		String videoPath = intent.getStringExtra("videoPath");
		String framePicPath = intent.getStringExtra("framePicPath");
		intent.getStringExtra("uploadID");

		if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(framePicPath)) {
			if (Config.isDebug()) {
				Log.d(TAG + "@sv", "videoPath empty or framePicPath empty");
			}
			return;
		}
		// A path that begins with http is taken as already remote, and nothing is uploaded.
		if (videoPath.startsWith("http") || framePicPath.startsWith("http")) {
			if (Config.isDebug()) {
				Log.d(TAG + "@sv", "videoPath startsWith(\"http\") or framePicPath startsWith(\"http\")");
			}
			return;
		}
		final File videoFile = new File(videoPath);
		final File framePicFile = new File(framePicPath);
		// isFile is false both for missing paths and for directories.
		if (!videoFile.isFile() || !framePicFile.isFile()) {
			if (Config.isDebug()) {
				Log.d(TAG + "@sv", "videoPath not exist or framePicPath not exist");
			}
			return;
		}

		final long videoSize = videoFile.length();
		if (Config.isDebug()) {
			Log.d(TAG + "@sv", "videoSize =" + videoSize);
		}
		final long imgSize = framePicFile.length();
		if (Config.isDebug()) {
			Log.d(TAG + "@sv", "imgSize =" + imgSize);
		}
		final long totalSize = videoSize + imgSize;
		// The cover's share of the total bytes is the percent shown when the cover finishes. For
		// example, a 100 KB cover and a 900 KB video give 100*100/1000 = 10. If both files are
		// empty, the float division 0/0 gives NaN, and the int cast turns it into 0.
		final int imageUploadFinishedPercent = (int) (imgSize * 100.0f / totalSize);

		// The callbacks capture context, intent and the three sizes. Each callback changes the
		// same received intent before broadcasting a copy of it.
		IUploadListener uploadListener = new IUploadListener() {

			@Override
			public void onCoverUploadSuccess(UploadFileInfo uploadFileInfo, String url) {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onCoverUploadSuccess" + uploadFileInfo.getFilePath());
				}
				// Replacing framePicPath with the remote URL means every later broadcast, the
				// video result included, carries that URL.
				intent.putExtra("framePicPath", url);
				intent.putExtra("uploadProgress", imageUploadFinishedPercent);
				fileIOReturnResult(context, intent, 11);
			}

			@Override
			public void onCoverUploadError(String responseCode, String responseMsg, String detail) {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onCoverUploadError" + responseCode + "\n" + responseMsg + "\n" + detail);
				}

				// Error callbacks report progress 100 with uploadResult false under status 13, so
				// receivers see a finished but failed upload.
				intent.putExtra("uploadProgress", 100);
				intent.putExtra("uploadErroMsg",
						"onCoverUploadError" + responseCode + "; " + responseMsg + "; " + detail);
				intent.putExtra("uploadResult", false);
				fileIOReturnResult(context, intent, 13);
			}

			@Override
			public void onCoverUploadProgress(int progress) {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onCoverUploadProgress = " + progress);
				}

				// Scales the cover's own percent by its byte share. With the sizes above, cover
				// progress 50 gives 100*50/1000 = 5.
				int realProgress = (int) (imgSize * progress * 1f / (totalSize));
				intent.putExtra("uploadProgress", realProgress);
				fileIOReturnResult(context, intent, 11);
			}

			@Override
			public void onCoverUploadStart() {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onCoverUploadStart");
				}
			}

			@Override
			public void onVideoUploadSuccess(UploadFileInfo uploadFileInfo, String url) {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onVideoUploadSuccess" + uploadFileInfo.getFilePath());
				}
				intent.putExtra("videoPath", url);
				intent.putExtra("uploadProgress", 100);
				intent.putExtra("uploadResult", true);
				// This is the only place that sends status 12 with uploadResult true.
				fileIOReturnResult(context, intent, 12);
			}

			@Override
			public void onVideoUploadError(String responseCode, String responseMsg, String detail) {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onVideoUploadError" + responseCode + "\n" + responseMsg + "\n" + detail);
				}
				intent.putExtra("uploadProgress", 100);
				intent.putExtra("uploadErroMsg",
						"onVideoUploadError" + responseCode + "; " + responseMsg + "; " + detail);
				intent.putExtra("uploadResult", false);
				fileIOReturnResult(context, intent, 13);
			}

			@Override
			public void onVideoUploadProgress(int progress) {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onVideoUploadProgress = " + progress);
				}

				// Counts the cover as fully sent and adds the video's weighted part. With the
				// sizes above, video progress 50 gives (900*50 + 100*100)/1000 = 55, and progress
				// 100 gives exactly 100.
				int realProgress = (int) ((videoSize * progress + imgSize * 100.0f) * 1f / (totalSize));
				intent.putExtra("uploadProgress", realProgress);
				fileIOReturnResult(context, intent, 11);
			}

			@Override
			public void onVideoUploadStart() {
				if (Config.isDebug()) {
					Log.d(TAG + "@sv", "onVideoUploadStart");
				}
			}
		};

		if (Config.isDebug()) {
			Log.d(TAG + "@sv", "start upload "
					+ (intent.getExtras() != null ? intent.getExtras().toString() : "extras null"));
		}
		// Starts the upload only after every check has passed and the listener is built.
		IMSTAVMtopUploadManager.getInstance().upload(videoPath, framePicPath, uploadListener);
	}

	/**
	 * Clones the intent so that the action and uploadStatus go only on the copy, and the shared
	 * intent keeps just its accumulated extras. The copy goes through LocalBroadcastManager, so
	 * only receivers registered with it in this process get it.
	 */
	private void fileIOReturnResult(Context context, Intent intent, int status) {
		intent = (Intent) intent.clone();
		intent.setAction("com.alibaba.mobileim.uploadvideoresult");
		intent.putExtra("uploadStatus", status);
		if (Config.isDebug()) {
			Log.d(TAG + "@sv", "send ST_UPLOAD_RESULT_ACTION Broadcast"
					+ (intent.getExtras() != null ? intent.getExtras().toString() : "extras null"));
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

}
