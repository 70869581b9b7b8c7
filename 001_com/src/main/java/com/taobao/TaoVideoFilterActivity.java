/*
 * Lets the user preview a chosen video through selectable filters, then hands either a filtered
 * copy or the untouched source on to a publish page. onCreate reads the source path, publish title
 * and query from the intent extras. It builds a square FilterSurfaceView with a hidden cover image
 * stacked on top, fills the radio group through loadFilter and registers a native encoder
 * listener. Confirming with a non-original filter starts rendering into a fixed temp file and
 * shows a cancellable progress dialog; the native notice then navigates with that file unless the
 * user cancelled meanwhile. onDestroy removes the listener and releases the view and the cover
 * bitmap.
 */
package com.taobao;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.taobao.android.nav.Nav;
import com.taobao.av.ui.view.FilterSurfaceView;
import com.taobao.av.ui.view.ThemeRadioButton;
import com.taobao.av.util.Constants;
import com.taobao.av.util.FileUtils;
import com.taobao.av.util.ProgressDialogUtils;
import com.taobao.media.MediaEncoder;
import com.taobao.taorecorder.R;

import java.io.File;

/**
 * 滤镜播放
 */
public class TaoVideoFilterActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "FILTER";
    /**
     * Each row holds an icon drawable, a label string and a show flag, and loadFilter skips rows
     * whose flag is below 1. A row's index is used both as its radio button id and as the filter
     * index given to mView, so reordering rows changes which filter each button selects.
     */
    private static final int[][] FILTERS = new int[][]{
            {R.drawable.taofilter_original, R.string.taorecorder_video_filter_original, 1},
            {R.drawable.taofilter_yazhi, R.string.taorecorder_video_filter_yazhi, 0},
            {R.drawable.taofilter_richu, R.string.taorecorder_video_filter_richu, 1},
            {R.drawable.taofilter_jiaopian, R.string.taorecorder_video_filter_jiaopian, 0},
            {R.drawable.taofilter_huaijiu, R.string.taorecorder_video_filter_huaijiu, 1},
            {R.drawable.taofilter_youmei, R.string.taorecorder_video_filter_youmei, 1},
            {R.drawable.taofilter_xuanli, R.string.taorecorder_video_filter_xuanli, 1},
            {R.drawable.taofilter_lomo, R.string.taorecorder_video_filter_lomo, 1},
    };


    private static final int[] FILTER_ICONS = new int[]{
            R.drawable.taofilter_original,
            R.drawable.taofilter_yazhi,
            R.drawable.taofilter_richu,
            R.drawable.taofilter_jiaopian,
            R.drawable.taofilter_huaijiu,
            R.drawable.taofilter_youmei,
            R.drawable.taofilter_xuanli,
            R.drawable.taofilter_lomo,
    };


    private static final String[] FILTER_NAMES = new String[]{
            "原图", "雅致", "日出", "胶片", "怀旧", "优美", "绚丽", "LOMO"
    };
    private ImageView iv_back;
    private View iv_ok;
    private FilterSurfaceView mView;
    private ProgressDialogUtils mProgressDialogUtils = new ProgressDialogUtils();
    private RadioGroup mFilterGroup;
    /**
     * Source video path from the intent; without it the activity closes in onCreate.
     */
    private String mTempVideoPath;
    /**
     * Render target with a fixed name in the default file directory, so each filtered render
     * overwrites the previous one.
     */
    private String mFilterVideoPath;
    /**
     * FILTERS row index of the selected filter; 0 is the original, which onClick treats as needing
     * no rendering.
     */
    private int mFilterIndex = 0;
    /**
     * Set when the progress dialog is cancelled so the next native completion notice is ignored.
     * It is cleared when that notice is swallowed, when a new render starts, and in onDestroy.
     */
    private boolean mFilterProcessCancelled = false;
    /**
     * Sent to the publish page and refreshed from its cancelled result, so a title typed there
     * survives a return to this screen.
     */
    private String mPubTitle;
    private String mPubQuery;

    private Bitmap mCoverBitmap;
    private ImageView mImgCover;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taorecorcer_activity_filter);
        try {
            Bundle bundle = getIntent().getExtras();
            mTempVideoPath = bundle.getString(Constants.PUBLISH_TEMP_VIDEO_PATH);
            mPubTitle = bundle.getString(Constants.PUBLISH_TITLE_KEY);
            mPubQuery = bundle.getString(Constants.PUBLISH_QUERY);
        } catch (Exception e) {

        }

        // Closes before any view or listener is set up; onDestroy still runs, which is why it
        // null-checks mView.
        if (TextUtils.isEmpty(mTempVideoPath)) {
            finish();
            return;
        }

        mFilterVideoPath = FileUtils.getDefaultFileDir(this) + File.separator + "temp_filter.mp4";

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        iv_ok = findViewById(R.id.iv_ok);
        iv_ok.setOnClickListener(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_middle_video_layout);

        mView = new FilterSurfaceView(getApplicationContext(), mTempVideoPath, mFilterVideoPath);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // The preview and the cover both get a square box whose side is the screen width, so the
        // cover lines up exactly over the video surface.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, width);

        layout.addView(mView, lp);

        // Added after the surface view, so the RelativeLayout draws it above the video; it stays
        // gone until showCover.
        mImgCover = new ImageView(this);
        mImgCover.setVisibility(View.GONE);
        layout.addView(mImgCover, lp);

        mFilterGroup = (RadioGroup) findViewById(R.id.rg_filter_group);
        loadFilter();
        registerNativeCallback();
    }

    private void loadFilter() {
        // Returns early when the group already has buttons, so a second call adds no duplicates.
        if (isFinishing() || mFilterGroup.getChildCount() != 0) {
            return;
        }

        int marginW = dipToPX(TaoVideoFilterActivity.this, 12);
        int marginH = dipToPX(TaoVideoFilterActivity.this, 60);

        LayoutInflater mInflater = LayoutInflater.from(this);
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i][2] < 1) {
                continue;
            }

            ThemeRadioButton radio = (ThemeRadioButton) mInflater.inflate(R.layout.taorecorder_view_radio_item, null);
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view id is the FILTERS row index set below; for example, the third row's
                    // button has id 2 and selects filter 2.
                    mFilterIndex = v.getId();
                    mView.setFilter(mFilterIndex);
                }
            });
            radio.setCompoundDrawablesWithIntrinsicBounds(0, FILTERS[i][0], 0, 0);
            radio.setText(getString(FILTERS[i][1]));
            radio.setId(i);

            RadioGroup.LayoutParams layoutParam = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParam.leftMargin = marginW;
            mFilterGroup.addView(radio, layoutParam);
        }
        // Checks the original row's button (id 0) and sets the preview to match, in step with the
        // initial mFilterIndex of 0.
        mFilterGroup.check(0);
        mView.setFilter(0);
    }

    private void showCover() {
        // The thumbnail is built once and reused; it is rebuilt only if it was never made or has
        // since been recycled.
        if(mCoverBitmap == null || mCoverBitmap.isRecycled()) {
            mCoverBitmap = ThumbnailUtils.createVideoThumbnail(mTempVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            mImgCover.setImageBitmap(mCoverBitmap);
        }
        mImgCover.setVisibility(View.VISIBLE);
    }

    private void hideCover() {
        // The cover is hidden 1500 ms after this call rather than at once.
        mImgCover.postDelayed(new Runnable() {
            @Override
            public void run() {
                mImgCover.setVisibility(View.GONE);
            }
        }, 1500);
    }

    private void registerNativeCallback() {
        // Only the no-argument ndkNotify acts; the variant carrying a type and an error code is
        // ignored.
        MediaEncoder.registerNativeListener(new MediaEncoder.OnNativeListener() {

            @Override
            public void ndkNotify(int type, int errorCode) {

            }

            @Override
            public void ndkNotify() {
                Log.d(TAG, "ndkNotify is called");
                // Work is posted with runOnUiThread because it touches views and starts an
                // activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled render's notice is dropped once and the flag is cleared, so
                        // a later render is handled normally.
                        if(mFilterProcessCancelled) {
                            Log.d(TAG, "mFilterProcessCancelled is true");
                            mFilterProcessCancelled = false;
                            return;
                        }
                        // On completion the filtered file goes to the publish page, the dialog and
                        // cover are dismissed, and the preview view is torn down.
                        navToPlayActivity(mFilterVideoPath);
                        dismissProgressDialog();
                        mView.destroyed();
                    }
                });
            }
        }, getApplicationContext());
    }

    private void unRegisterNativeCallback() {
        MediaEncoder.unRegisterNativeListener();
    }

    /**
     * The cover is shown and the cancel flag cleared before the dialog appears, so an earlier
     * cancel cannot suppress this render's notice.
     */
    private void showProgressDialog() {
        showCover();
        Log.d(TAG, "mFilterProcessCancelled is set to false");
        mFilterProcessCancelled = false;
        mProgressDialogUtils.showProgressDialog(TaoVideoFilterActivity.this, R.string.taorecorder_video_filter_processing, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e(TAG, "mFilterProcessCancelled is set to true");
                // Cancelling flags the pending notice to be ignored, restarts the preview and
                // hides the cover.
                mFilterProcessCancelled = true;
                mView.onPreviewRestart();
                hideCover();
            }
        });
    }

    private void dismissProgressDialog() {
        mProgressDialogUtils.dismissProgressDialog();
        hideCover();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_FOR_VIDEO_PUB_PRE matches the forResult in navToPlayActivity.
        if (Constants.REQUEST_CODE_FOR_VIDEO_PUB_PRE == requestCode) {
            // A successful publish finishes this screen too, passing RESULT_OK and the launching
            // intent back to its own caller.
            if (RESULT_OK == resultCode) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (resultCode == RESULT_CANCELED && data != null) {
                //回传发布页状态
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // Keeps the title from the publish page so the next navToPlayActivity sends it
                    // back.
                    mPubTitle = bundle.getString(Constants.PUBLISH_TITLE_KEY);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Native notices are stopped first so none reaches this activity during teardown; then the
        // preview view and cover bitmap are released.
        unRegisterNativeCallback();
        mFilterProcessCancelled = false;
        if (mView != null) {
            mView.destroyed();
        }
        if(mCoverBitmap != null && !mCoverBitmap.isRecycled()) {
            mCoverBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates, so 12 dip at
     * density 2.75 gives 33 px and at density 1.5 gives 18 px.
     */
    public static int dipToPX(Context ctx, float dip) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            finish();
        } else if (i == R.id.iv_ok) {
            // Any filter but the original needs rendering, which finishes later through ndkNotify.
            // The original skips rendering: it stops the preview and navigates with the source
            // file straight away.
            if(mFilterIndex > 0) {
                mView.onStartRecord();
                showProgressDialog();
            }else{
                showCover();
                mView.onPreviewStop();
                navToPlayActivity(mTempVideoPath);
                hideCover();
            }
        }
    }

    /**
     * Opens the publish page for a result, with the given video path and current title as extras
     * and mPubQuery appended after a question mark; the answer arrives in onActivityResult.
     */
    private void navToPlayActivity(String tempPath) {
        Bundle bundle = new Bundle();
        bundle.putCharSequence(Constants.PUBLISH_TEMP_VIDEO_PATH, tempPath);
        bundle.putString(Constants.PUBLISH_TITLE_KEY, mPubTitle);

        StringBuffer url = new StringBuffer("http://svideo.m.taobao.com/av/publisher.html");
        url.append("?").append(mPubQuery);

        Nav.from(this).forResult(Constants.REQUEST_CODE_FOR_VIDEO_PUB_PRE).withExtras(bundle).toUri(url.toString());
    }

}
