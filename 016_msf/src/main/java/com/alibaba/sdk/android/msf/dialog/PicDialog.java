/*
 * Shows a bottom sheet that lets the user pick an image from the gallery or take a photo. It hands
 * the image Uri back to the starting activity through setResult under the extra "uri", then
 * closes. Camera photos go to a timestamped file in GlobalUserInfo.tempDir. The file name is kept
 * in the instance state so the result can still be found if the activity is recreated while the
 * camera is in front. The "hidePic" intent extra removes the gallery option.
 */
package com.alibaba.sdk.android.msf.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.msf.activity.VerifyBySdkActivity;
import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.io.File;

public class PicDialog extends Activity{
    private final String TAG = PicDialog.class.getSimpleName();
    private static final int PHOTO_REQUEST_CAMERA = 1; // 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2; // 从相册中选择
    private LinearLayout b_btn_01;
    private LinearLayout b_btn_02;
    /**
     * camera() replaces this with a per-capture name, and onActivityResult rebuilds the file path
     * from it.
     */
    private String PHOTO_FILE_NAME = "msf_pic.jpg";
    private File tempFile;
    private boolean hidePic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the name chosen before recreation; otherwise the camera result would be looked
        // for under the default name.
        if (savedInstanceState != null) {
            PHOTO_FILE_NAME = savedInstanceState.getString("photoFileName", PHOTO_FILE_NAME);
        }
        Intent intent = getIntent();
        if(intent != null){
            hidePic = intent.getBooleanExtra("hidePic", false);
        }
        setContentView(ResourceUtils.getRLayout("bottom_dialog"));
        initBodyView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoFileName", PHOTO_FILE_NAME);
    }

    private void initBodyView(){
        b_btn_01 = (LinearLayout) findViewById(ResourceUtils.getRId("b_btn_01"));
        b_btn_02 = (LinearLayout) findViewById(ResourceUtils.getRId("b_btn_02"));

        b_btn_01.setFocusable(true);
        b_btn_01.setClickable(true);
        b_btn_02.setFocusable(true);
        b_btn_02.setClickable(true);

        // Gaining focus fires the click, so moving focus onto a row launches its action straight
        // away.
        b_btn_01.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    v.performClick();
                }
            }
        });
        b_btn_01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gallery();
            }
        });

        b_btn_02.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    v.performClick();
                }
            }
        });
        b_btn_02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                camera();
            }
        });

        // Removes the gallery row and its divider, leaving only the camera row.
        if(hidePic){
            b_btn_01.setVisibility(View.GONE);
            findViewById(ResourceUtils.getRId("bottom_line")).setVisibility(View.GONE);
        }
    }

    public void gallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*"); // 设置文件类型
        startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
    }

    public void camera() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a new name, msf_pic_<milliseconds>.jpg, so earlier photos are not
        // overwritten.
        PHOTO_FILE_NAME = "msf_pic_"+ System.currentTimeMillis() +".jpg";
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalUserInfo.tempDir,
                PHOTO_FILE_NAME)));
        intentFromCapture.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success is judged by non-null data for the gallery and by the file existing for the
        // camera; otherwise the sheet stays open.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) {
                // 得到图片的Uri
                Uri uri = data.getData();
                resultUri(uri);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA) {
            tempFile = new File(GlobalUserInfo.tempDir, PHOTO_FILE_NAME);
            if(tempFile.exists()) {
                resultUri(Uri.fromFile(tempFile));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resultUri(Uri uri) {
        try {
            // VerifyBySdkActivity is only the intent's target component; the intent is returned
            // through setResult, not started.
            Intent intent = new Intent(this, VerifyBySdkActivity.class);
            // uri是照片的Uri
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("uri", uri);
            intent.putExtras(mBundle);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(-1, -1);
        }catch (Exception ex){
            Log.e(TAG, "", ex);
        }
    }

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED.
     */
    public void back(View view){
        finish();
        overridePendingTransition(-1, -1);
    }
}
