/*
 * Previews a just-recorded video in a looping player. When the user confirms, it returns to the
 * caller, and for SHOUTAO_TYPE it first asks for an upload by broadcast. onCreate reads the video
 * path and metadata from the launching extras and shows a thumbnail cover. The SurfaceHolder
 * callback creates and starts a MediaPlayer when the surface appears and releases it when the
 * surface goes away, so a player exists only while the surface does. Clicks toggle playback, go
 * back or publish. finish always hands the launching intent back, with RESULT_OK only after
 * publish has run.
 */
package com.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.im.av.logic.manage.IMCommitManager;
import com.taobao.av.logic.manage.TBAVRecorderManager;
import com.taobao.av.ui.view.NewDialog;
import com.taobao.taorecorder.R;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 播放录制的视频
 */
public class IMPlayRecordVideoActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "IMPlayRecordVideo";

    private SurfaceView sv_video;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    private View rl_center;
    private ImageView iv_back;
    private ImageView iv_playbutton;
    private Animation anim_playbutton;
    /**
     * Set once the player reports an error. After that, play/pause and send only show an error
     * toast, and the fade listener leaves the play button visible.
     */
    private boolean isErrorVideo = false;
    /**
     * Read once at construction from Config.CURRENT_TYPE. It decides the send button's style and
     * whether publish broadcasts an upload request.
     */
    private int mType = Config.CURRENT_TYPE;
    private TBAVRecorderManager mRecorderManager;

    /**
     * Copied from the launching extras and passed unchanged into the upload broadcast.
     */
    private String mUploadID;
    private String mUploadTarget;

    private TextView tv_previewok;
    private TextView size_video;

    /**
     * Metadata read from the launching extras in onCreate and forwarded as-is in the upload
     * intent. Only the video path is checked.
     */
    private String mTempVideoPath;
    private String mTempFramePicPath;
    private NewDialog mNewDialog;
    private int mVideoDuration;
    private int mVideoSize;
    private int mFramePicWidth;
    private int mFramePicHeight;
    private ImageView mImgCover;
    private Bitmap mCoverBitmap;
    private JSONObject mResultObj;
    private SurfaceHolder.Callback mSurfaceHolderCallback;
    private Handler mSafeHandler;

    public boolean mUploading = false;
    /**
     * Set only by publish; finish reads it to choose RESULT_OK over RESULT_CANCELED.
     */
    private boolean mPubSuccess;
    private boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliwx_sv_recorder_activity_playvideo);
        sv_video = (SurfaceView) findViewById(R.id.sv_video);
        mSurfaceHolderCallback = new SurfaceCallback();
        mSurfaceHolder = sv_video.getHolder();
        // Playback starts from this callback and not from onCreate, because the player needs a
        // ready display surface.
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        rl_center = findViewById(R.id.rl_center);
        rl_center.setOnClickListener(this);
        mSafeHandler = new Handler();

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        iv_playbutton = (ImageView) findViewById(R.id.iv_playbutton);
        iv_playbutton.setVisibility(View.GONE);
        size_video = (TextView) findViewById(R.id.size_video);
        mImgCover = (ImageView) findViewById(R.id.img_cover);

        // If the intent has no extras, getExtras returns null and the first getString throws. The
        // catch swallows it, mTempVideoPath stays null, and the check below closes the screen with
        // RESULT_CANCELED.
        try {
            Bundle mBundle = this.getIntent().getExtras();
            // These literal keys are the same strings as IVideoProtocal.EXTRA_VIDEO_PATH and the
            // other EXTRA_* constants, so the two must change together.
            mTempVideoPath = mBundle.getString("videoPath");
            mTempFramePicPath = mBundle.getString("framePicPath");
            mVideoDuration = mBundle.getInt("videoDuration");
            mVideoSize = mBundle.getInt("videoSize");
            mFramePicWidth = mBundle.getInt("framePicWidth");
            mFramePicHeight = mBundle.getInt("framePicHeight");

            mUploadID = mBundle.getString(IVideoProtocal.EXTRA_UPLOAD_ID);
            mUploadTarget = mBundle.getString(IVideoProtocal.EXTRA_UPLOAD_TARGET);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(mTempVideoPath)) {
            finish();
            return;
        }

        size_video.setText(Util.bytes2KOrM(mVideoSize, 1, 1));
        // The video's thumbnail serves as a cover until playback starts and again after a playback
        // error. It is recycled in onDestroy.
        mCoverBitmap = ThumbnailUtils.createVideoThumbnail(mTempVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        mImgCover.setImageBitmap(mCoverBitmap);
        tv_previewok = (TextView) findViewById(R.id.tv_previewok);
        tv_previewok.setOnClickListener(this);
        // Runs after tv_previewok is found, since it reads and restyles that view.
        changeStyle();
    }

    /**
     * Swaps the send button's background for SHOUTAO_TYPE and WANGXIN_TYPE and keeps the layout
     * default for any other type. Padding is saved and reapplied because setting a background
     * drawable can replace the view's padding with the drawable's own.
     */
    private void changeStyle() {
        if (mType == Constant.SHOUTAO_TYPE) {
            int paddingLeft = tv_previewok.getPaddingLeft();
            int paddingTop = tv_previewok.getPaddingTop();
            int paddingRight = tv_previewok.getPaddingRight();
            int paddingBottom = tv_previewok.getPaddingBottom();
            tv_previewok.setBackgroundResource(R.drawable.aliwx_sv_st_button);
            tv_previewok.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } else if (mType == Constant.WANGXIN_TYPE) {
            int paddingLeft = tv_previewok.getPaddingLeft();
            int paddingTop = tv_previewok.getPaddingTop();
            int paddingRight = tv_previewok.getPaddingRight();
            int paddingBottom = tv_previewok.getPaddingBottom();
            tv_previewok.setBackgroundResource(R.drawable.aliwx_sv_blue_button);
            tv_previewok.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Ties the player's lifetime to the surface. Each creation builds a new prepared player and
     * starts it from the beginning, and each destruction stops and releases it, so returning to
     * the screen restarts playback from zero.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            initVideo();
            startVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            stopVideo();
        }
    }

    /**
     * Builds a fresh MediaPlayer on the current holder and prepares it synchronously. Prepare
     * errors are only printed, and the caller goes on to start. mMediaPlayer is replaced without
     * releasing the previous player, so this relies on surfaceDestroyed having released it first.
     */
    private void initVideo() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Shows the cover and play button, releases the player and marks the error. With
                // the player null, later taps only get the toast.
                finishVideo();
                stopVideo();
                isErrorVideo = true;
                Toast.makeText(IMPlayRecordVideoActivity.this, getString(R.string.taorecorder_videoerror), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting from position 0 on completion makes the preview loop until it is
                // paused or stopped.
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        });
        mMediaPlayer.setDisplay(mSurfaceHolder);
        try {
            mMediaPlayer.setDataSource(mTempVideoPath);
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // initVideo runs on every surface creation, so the fade animation is loaded once and then
        // reused.
        if (anim_playbutton == null) {
            anim_playbutton = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.taorecorder_alpha_hide);
            anim_playbutton.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After an error the play button stays visible instead of fading out.
                    if (!isErrorVideo) {
                        iv_playbutton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Needs a non-null player. It is only called from surfaceCreated right after initVideo, or
     * from the tap handler after its null check.
     */
    public void startVideo() {
        mMediaPlayer.start();
        iv_playbutton.setVisibility(View.GONE);
        mImgCover.setVisibility(View.GONE);
        iv_playbutton.startAnimation(anim_playbutton);
    }

    public void pauseVideo() {
        // Can run after stopVideo has already released and nulled the player, hence the guard.
        if (mMediaPlayer == null || iv_playbutton == null) {
            return;
        }
        mMediaPlayer.pause();
        iv_playbutton.setVisibility(View.VISIBLE);
    }

    /**
     * Brings back the cover and play button; used when playback fails.
     */
    public void finishVideo() {
        mImgCover.setVisibility(View.VISIBLE);
        iv_playbutton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Safe to repeat because of the null check: surfaceDestroyed, the error listener, publish and
     * onDestroy may all call it in any order. The play button is shown again whether or not a
     * player existed.
     */
    private void stopVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (iv_playbutton != null) {
            iv_playbutton.setVisibility(View.VISIBLE);
        }
    }

    public void onResume() {
        super.onResume();
        IMCommitManager.pageAppear(this);
    }

    public void onPause() {
        super.onPause();
        IMCommitManager.pageDisappear(this);
    }

    @Override
    protected void onDestroy() {
        stopVideo();
        if (mRecorderManager != null) {
            mRecorderManager.destroy();
        }
        // 释放Bitmap
        if (mCoverBitmap != null && !mCoverBitmap.isRecycled()) {
            mCoverBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            finish();
        } else if (i == R.id.tv_previewok) {
            // The click is recorded before the checks, so a refused send is still counted.
            IMCommitManager.commitClick(IMCommitManager.getActivityPageName(this), "Video_Send");
            if (isErrorVideo)//播放错误
            {
                Toast.makeText(IMPlayRecordVideoActivity.this, getString(R.string.taorecorder_videoerror), Toast.LENGTH_SHORT).show();
                return;
            }
            // Pauses first; publish then stops and releases the player in any case.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                pauseVideo();
            }
            publish();
        } else if (i == R.id.rl_center)// 播放/暂停视频
        {
            // mMediaPlayer is null while the surface is gone or after an error, so toggling is
            // refused with the same toast.
            if (isErrorVideo || mMediaPlayer == null)//播放错误
            {
                Toast.makeText(IMPlayRecordVideoActivity.this, getString(R.string.taorecorder_videoerror), Toast.LENGTH_SHORT).show();
                return;
            }
            if (mMediaPlayer.isPlaying()) {
                pauseVideo();
            } else {
                startVideo();
            }
        }
    }

    @Override
    public void finish() {
        // Returns the launching intent as result data, so the caller gets back the same extras it
        // sent. Every exit goes through here, including back and the empty-path check in onCreate.
        if (mPubSuccess) {
            setResult(RESULT_OK, getIntent());
        } else {
            setResult(RESULT_CANCELED, getIntent());
        }
        super.finish();
    }

    /**
     * Stops playback and marks success. For SHOUTAO_TYPE it broadcasts the upload request before
     * closing; other types only close with RESULT_OK. Success is set regardless of the upload,
     * whose progress is reported separately by broadcast.
     */
    private void publish() {
        stopVideo();
        mPubSuccess = true;
        if (mType == Constant.SHOUTAO_TYPE) {
            uploadVideoAndFramePic();
        }
        finish();
    }

    /**
     * 通过广播通知文件上传并返回结果
     */
    private void uploadVideoAndFramePic() {
        // The upload request goes out as a broadcast to this app. Status results go through
        // LocalBroadcastManager and reach only this process.
        Intent mIntent = new Intent(IVideoProtocal.ST_UPLOAD_ACTION);
        mIntent.putExtra(IVideoProtocal.EXTRA_VIDEO_PATH, mTempVideoPath);
        mIntent.putExtra(IVideoProtocal.EXTRA_FRAME_PIC_PATH, mTempFramePicPath);
        mIntent.putExtra(IVideoProtocal.EXTRA_UPLOAD_TARGET, mUploadTarget);
        mIntent.putExtra(IVideoProtocal.EXTRA_VIDEO_DURATION, mVideoDuration);
        mIntent.putExtra(IVideoProtocal.EXTRA_VIDEO_SIZE, mVideoSize);
        mIntent.putExtra(IVideoProtocal.EXTRA_FRAME_PIC_WIDTH, mFramePicWidth);
        mIntent.putExtra(IVideoProtocal.EXTRA_FRAME_PIC_HEIGHT, mFramePicHeight);
        mIntent.putExtra(IVideoProtocal.EXTRA_UPLOAD_ID, mUploadID);
        mIntent.putExtra(IVideoProtocal.EXTRA_UPLOAD_PROGRESS, 0);
        mIntent.putExtra(IVideoProtocal.EXTRA_UPLOAD_STATUS, IVideoProtocal.UPLOAD_NIL);
        //反馈上传开始
        fileIOReturnResult(IMPlayRecordVideoActivity.this, (Intent) mIntent.clone(), IVideoProtocal.UPLOAD_INIT);

        if (Config.isDebug()){
            Log.d(TAG + Constant.TAG_SHORT_VIDEO, "send ST_UPLOAD_ACTION Broadcast"
                    + (mIntent.getExtras() != null ? mIntent.getExtras().toString() : "extras null"));
        }
        // Addressed to this app, so that its manifest receiver gets it on Android 8 and later.
        mIntent.setPackage(getPackageName());
        sendBroadcast(mIntent);
    }

    /**
     * Turns the given intent into a result report by replacing its action with
     * ST_UPLOAD_RESULT_ACTION and its status with the given code, then sends it within this
     * process. It changes its argument, so callers pass a copy.
     */
    private void fileIOReturnResult(Context context, Intent intent, int status) {
        intent.setAction(IVideoProtocal.ST_UPLOAD_RESULT_ACTION);
        intent.putExtra(IVideoProtocal.EXTRA_UPLOAD_STATUS, status);
        if (Config.isDebug()){
            Log.d(TAG + Constant.TAG_SHORT_VIDEO, "send ST_UPLOAD_RESULT_ACTION Broadcast"
                    + (intent.getExtras() != null ? intent.getExtras().toString() : "extras null"));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
