package com.alibaba.sdk.android.msf.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Takes the worker's face photo with the system camera and returns it as the Bitmap extra "data"
 * with RESULT_OK; a cancelled or empty shot returns RESULT_CANCELED.
 */
public class FaceDialog extends Activity {

	private static final int PHOTO_REQUEST_FACE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// No output file: the camera hands back a small picture in the "data" extra.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO_REQUEST_FACE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap face = data == null ? null : (Bitmap) data.getParcelableExtra("data");
		if (requestCode == PHOTO_REQUEST_FACE && resultCode == RESULT_OK && face != null) {
			setResult(RESULT_OK, new Intent().putExtra("data", face));
		}
		finish();
		overridePendingTransition(-1, -1);
	}
}
