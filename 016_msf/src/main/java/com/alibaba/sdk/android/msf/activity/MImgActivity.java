/*
 * Shows one chosen image full screen. The image comes from the "uri" extra, and "imgIndex"
 * identifies it to the caller. The delete button returns RESULT_OK (-1) with that index so the
 * caller can drop the image, while the back button leaves through back() with no index. Without a
 * uri, no listeners are attached and no image is loaded.
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.util.ResourceUtils;

public class MImgActivity extends BaseActivity {

	private Uri uri;
	/**
	 * Stays -1 when the intent has no index, and the delete result then carries -1.
	 */
	private int imgIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("msf_activity_mmimg"));

		Intent intent = getIntent();
		if (intent != null) {
			imgIndex = intent.getIntExtra("imgIndex", -1);
			uri = intent.getParcelableExtra("uri");
		}
		initProgressDialog();
		initBodyView();
	}

	private void initBodyView() {
		if (uri != null) {
			//删除图片按钮
			findViewById(ResourceUtils.getRId("msf_id_img_delete")).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MImgActivity.this,
									VerifyBySdkActivity.class);
							intent.putExtra("imgIndex", imgIndex);
							setResult(-1, intent);
							finish();
							overridePendingTransition(-1, -1);
						}
					});

			//返回按钮
			findViewById(ResourceUtils.getRId("msf_id_img_back")).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							back();
						}
					});
			ImageView msf_img_show = (ImageView) findViewById(ResourceUtils
					.getRId("msf_img_show"));
			// The bitmap is decoded in onCreate on the calling thread before it is shown, so a
			// large image delays the screen.
			Bitmap bg = BitmapUtil.getBitmapFromUrl(this, uri);
			msf_img_show.setImageBitmap(bg);

		}
	}
}
