/*
 * Preview screen for a recorded video. It plays the file on a SurfaceView, lets the user edit a
 * title of up to 140 characters, and publishes the video through TBAVRecorderManager. As the
 * IPublishFeedListener, it gets the upload and publish callbacks and drives one NewDialog that
 * moves from showing upload progress to offering sharing. The flags isErrorVideo, mUploading and
 * mPubSuccess are shared by the click handlers, the dialog and finish. A MediaPlayer is created
 * when the surface is created and released when it is destroyed.
 */
package com.taobao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.av.common.IPublishFeedListener;
import com.taobao.av.logic.manage.ShareManager;
import com.taobao.av.logic.manage.TBAVRecorderManager;
import com.taobao.av.ui.view.NewDialog;
import com.taobao.av.util.Constants;
import com.taobao.av.util.NetWorkUtil;
import com.taobao.av.util.StringUtil;
import com.taobao.av.util.SystemUtil;
import com.taobao.login4android.api.Login;
import com.taobao.taorecorder.R;

import java.io.IOException;

import mtopsdk.mtop.upload.domain.UploadFileInfo;

import org.json.JSONObject;

public class TaoPlayRecordVideoActivity extends Activity implements
		View.OnClickListener, IPublishFeedListener {
	private static final String TAG = "PublishFeed";
	private SurfaceView sv_video;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlayer;
	private View rl_center;
	private ImageView iv_back;
	private Animation anim_playbutton;
	private TextView tv_previewok;
	private ImageView iv_playbutton;
	private String mTempVideoPath;
	private Handler mSafeHandler;

	/**
	 * Set when prepare fails or the player reports an error. It blocks publishing and playback
	 * clicks and keeps the play button visible when the hide animation ends.
	 */
	private boolean isErrorVideo = false;

	// 上传相关
	public boolean mUploading = false;
	private boolean isSaving = false;

	private TBAVRecorderManager mRecorderManager;
	private NewDialog mNewDialog;
	private String mTopic;
	private EditText mEdtTitle;
	private ImageView mImgCover;
	private Bitmap mCoverBitmap;
	private TextView mTvTopic;
	/**
	 * Decides in finish whether the caller gets RESULT_OK or RESULT_CANCELED.
	 */
	private boolean mPubSuccess;
	private LinearLayout mLinearPreview;
	/**
	 * The publish result passed to ShareManager. It stays null until onPublishFeedSuccess runs.
	 */
	private JSONObject mResultObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.taorecorder_activity_taoplayvideo);
		sv_video = (SurfaceView) findViewById(R.id.sv_video);
		mSurfaceHolder = sv_video.getHolder();
		mSurfaceHolder.addCallback(surfaceCallback);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		rl_center = findViewById(R.id.rl_center);
		rl_center.setOnClickListener(this);

		mSafeHandler = new Handler();

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		iv_playbutton = (ImageView) findViewById(R.id.iv_playbutton);

		tv_previewok = (TextView) findViewById(R.id.tv_previewok);
		tv_previewok.setOnClickListener(this);

		mEdtTitle = (EditText) findViewById(R.id.et_title);
		mEdtTitle.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Hides the keyboard on Enter. Returning false still lets the EditText handle the
				// key itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {// 如果是回车键
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏软键盘
				}
				return false;
			}
		});

		InputFilter[] iflts = new InputFilter[1];
		// When the text already holds 140 characters and more is typed, shows a toast.
		// super.filter then cuts the input to the limit. toastTime starts at 0, so the first
		// attempt always shows the toast.
		iflts[0] = new InputFilter.LengthFilter(140) {

			private long toastTime;
			private int interval = 1;

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (source.length() > 0) {
					if (dest.length() == 140) {
						if (System.currentTimeMillis() - toastTime > interval) {// 保证每次间隔大于1毫秒
							toastTime = System.currentTimeMillis();
							Toast.makeText(TaoPlayRecordVideoActivity.this,
									getString(R.string.taorecorder_pub_reach_limit),
									Toast.LENGTH_SHORT).show();
						}
					}

				}
				return super.filter(source, start, end, dest, dstart, dend);
			}

		};
		mEdtTitle.setFilters(iflts);

		mImgCover = (ImageView) findViewById(R.id.img_cover);
		mTvTopic = (TextView) findViewById(R.id.tv_topic);
		setTopic();
		// If the intent has no extras, the NullPointerException is swallowed and mTempVideoPath
		// stays null, which leads to the finish below.
		try {
			Bundle bundle = this.getIntent().getExtras();
			mTempVideoPath = bundle.getString(Constants.PUBLISH_TEMP_VIDEO_PATH);
			String title = bundle.getString(Constants.PUBLISH_TITLE_KEY);
			if (!TextUtils.isEmpty(title)) {
				mEdtTitle.setText(title);
				mEdtTitle.setSelection(title.length());
			}
		} catch (Exception e) {
		}
		// Without a video path the screen closes at once. The overridden finish returns the
		// current title with RESULT_CANCELED.
		if (TextUtils.isEmpty(mTempVideoPath)) {
			this.finish();
			return;
		}

		// 获取缩略图的第一帧
		mCoverBitmap = ThumbnailUtils.createVideoThumbnail(mTempVideoPath, 1);
		// createVideoThumbnail can return null when no frame can be read. The bitmap is recycled
		// in onDestroy.
		mImgCover.setImageBitmap(mCoverBitmap);
		mLinearPreview = (LinearLayout) findViewById(R.id.ll_previewok);

		findViewById(R.id.tv_back_to_topic).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Shares whatever mResultObj holds when tapped, which is null before a publish succeeds.
		findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareManager.share(TaoPlayRecordVideoActivity.this, "3",
						mResultObj);
			}
		});
	}

	/**
	 * The topic comes from the "topic" query parameter of the intent's data URI. publish later
	 * sends it as shown.
	 */
	private void setTopic() {
		Uri uri = getIntent().getData();
		mTvTopic.setText(StringUtil.getQueryValue(uri, "topic"));
	}

	/**
	 * Assigned when the activity is constructed, so it is set before onCreate registers it. Player
	 * lifetime follows the surface: created in surfaceCreated and released in surfaceDestroyed.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			initVideo();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The holder is cleared before the player is released, since the surface can no longer
			// be drawn to.
			mSurfaceHolder = null;
			stopVideo();
		}
	};

	/**
	 * Builds a new player each time a surface is created. prepare is synchronous. On any failure
	 * the player is released and set to null, so taps on rl_center only show the error toast.
	 */
	private void initVideo() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer
				.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Shows the cover again, releases the player and marks the video as bad,
						// so later taps are refused.
						finishVideo();
						stopVideo();
						isErrorVideo = true;
						Toast.makeText(TaoPlayRecordVideoActivity.this,
								getString(R.string.taorecorder_videoerror),
								Toast.LENGTH_SHORT).show();
						return false;
					}
				});
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						finishVideo();
					}
				});
		mMediaPlayer.setDisplay(mSurfaceHolder);
		boolean prepared = false;
		try {
			mMediaPlayer.setDataSource(mTempVideoPath);
			mMediaPlayer.prepare();
			prepared = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!prepared) {
			isErrorVideo = true;
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		// The fade animation is loaded only once and is reused across surface recreations.
		if (anim_playbutton == null) {
			anim_playbutton = AnimationUtils.loadAnimation(
					this.getApplicationContext(), R.anim.taorecorder_alpha_hide);
			anim_playbutton.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!isErrorVideo) {
						iv_playbutton.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Requires a prepared, non-null player. onClick checks this before calling.
	 */
	public void startVideo() {
		mMediaPlayer.start();
		iv_playbutton.setVisibility(View.GONE);
		mImgCover.setVisibility(View.GONE);
		iv_playbutton.startAnimation(anim_playbutton);
	}

	public void pauseVideo() {
		if (mMediaPlayer != null && iv_playbutton != null) {
			mMediaPlayer.pause();
			iv_playbutton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Brings the cover frame and play button back after playback completes or fails.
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
	 * Can be called more than once. After the first release the null check skips the player.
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stops playback, ends any upload the manager still holds and frees the thumbnail before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		stopVideo();
		if (mRecorderManager != null) {
			mRecorderManager.destroy();
		}
		if (mCoverBitmap != null && !mCoverBitmap.isRecycled()) {
			mCoverBitmap.recycle();
		}
		super.onDestroy();
	}

	/**
	 * The preview button checks, in order, for a bad video, pauses any playback and checks the
	 * network before publishing. The centre area toggles play and pause.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.tv_previewok) {
			if (isErrorVideo) {
				Toast.makeText(this,
						getString(R.string.taorecorder_videoerror),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				pauseVideo();
			}
			if (!NetWorkUtil.isNetworkAvailable(this)) {
				Toast.makeText(this,
						getString(R.string.taorecorder_no_network), 1).show();
				return;
			} else {
				publish();
			}
		} else if (id == R.id.rl_center) {
			if (isErrorVideo || mMediaPlayer == null) {
				Toast.makeText(this,
						getString(R.string.taorecorder_videoerror),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mMediaPlayer.isPlaying()) {
				this.pauseVideo();
			} else {
				startVideo();
			}
		}
	}

	private void uploadFailed(String errMsg) {
		dismissDialog();
		if (!TextUtils.isEmpty(errMsg)) {
			Toast.makeText(TaoPlayRecordVideoActivity.this, errMsg,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog is built once. Its button listeners read mUploading when tapped, so the right
	 * button cancels during upload and shares afterwards. The left button closes both the dialog
	 * and the screen.
	 */
	private void showDialog() {
		if (mNewDialog == null) {
			mNewDialog = new NewDialog(this);
			mNewDialog.setLeftMsgListener(new View.OnClickListener() {

				public void onClick(View v) {
					dismissDialog();
					finish();
				}
			});
			mNewDialog.setRightMsgListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (mUploading) {
						dismissDialog();
						if (mRecorderManager != null) {
							mRecorderManager.destroy();
						}
						mUploading = false;
					} else {
						// 提示进入分享模式，不进入主界面。
						dismissDialog();
						ShareManager.share(TaoPlayRecordVideoActivity.this, "3",
								mResultObj);
						// The preview panel takes the place of the publish button 500 ms after
						// sharing starts, posted on the main-thread handler.
						mSafeHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mLinearPreview.setVisibility(View.VISIBLE);
								tv_previewok.setVisibility(View.GONE);
							}
						}, 500);
					}
				}
			});
		}
		resetDialogState();
		mNewDialog.show();
	}

	/**
	 * Picks one of two layouts from mUploading. During upload it shows "0%" with only a cancel
	 * button. Otherwise it shows the success text with close and share buttons.
	 */
	private void resetDialogState() {
		if (mUploading) {
			mNewDialog.setMsg(String.format(
					getString(R.string.taorecorder_video_uploading), "0%"));
			mNewDialog.setLeftMsgVisible(View.GONE);
			mNewDialog.setRightMsg(getString(R.string.taorecorder_video_cancel_upload));
		} else {
			mNewDialog.setMsg(getString(R.string.taorecorder_video_publish_success));
			mNewDialog.setLeftMsgVisible(View.VISIBLE);
			mNewDialog.setRightMsg(getString(R.string.taorecorder_share));
		}
	}

	/**
	 * Resets after dismissing, so the next show starts from the layout that matches the current
	 * mUploading value.
	 */
	private void dismissDialog() {
		if (mNewDialog != null && mNewDialog.isShowing()) {
			mNewDialog.dismiss();
			resetDialogState();
		}
	}

	/**
	 * Only logs. The dialog changes only on progress, error and publish callbacks.
	 */
	@Override
	public void onCoverUploadSuccess(UploadFileInfo uploadFileInfo, String url) {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onCoverUploadSuccess>>>>uploadFileInfo:"
					+ uploadFileInfo.toString() + ",url:" + url);
		}

	}

	@Override
	public void onCoverUploadError(String responseCode, String responseMsg,
			String detail) {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onCoverUploadError>>>>:" + responseCode + responseMsg
					+ detail);
		}
		uploadFailed(getString(R.string.taorecorder_video_upload_failed));
	}

	@Override
	public void onCoverUploadProgress(int progress) {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onCoverUploadProgress>>>>:" + progress);
		}
	}

	/**
	 * The dialog first appears when the cover starts uploading, in its uploading layout.
	 */
	@Override
	public void onCoverUploadStart() {
		mUploading = true;
		showDialog();
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onCoverUploadStart>>>>");
		}
	}

	@Override
	public void onVideoUploadSuccess(UploadFileInfo uploadFileInfo, String url) {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onVideoUploadSuccess>>>>uploadFileInfo:"
					+ uploadFileInfo.toString() + ",url:" + url);
		}

	}

	@Override
	public void onVideoUploadError(String responseCode, String responseMsg,
			String detail) {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onVideoUploadError>>>>:" + responseCode + responseMsg
					+ detail);
		}
		uploadFailed(getString(R.string.taorecorder_video_upload_failed));
	}

	/**
	 * Updates only while the dialog is showing, and caps the text at 99%. For example, progress
	 * 100 shows "99%" until onPublishFeedSuccess swaps in the success text.
	 */
	@Override
	public void onVideoUploadProgress(int progress) {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onVideoUploadProgress>>>>:" + progress);
		}
		if (mNewDialog != null && mNewDialog.isShowing()) {
			mNewDialog.setMsg(String.format(
					getString(R.string.taorecorder_video_uploading),
					(progress >= 100 ? 99 : progress) + "%"));
		}
	}

	@Override
	public void onVideoUploadStart() {
		if (SystemUtil.isApkDebugable()) {
			Log.d(TAG, "onVideoUploadStart>>>>");
		}
	}

	/**
	 * Clearing mUploading before resetDialogState switches the open dialog to the success layout.
	 * mPubSuccess makes finish return RESULT_OK.
	 */
	@Override
	public void onPublishFeedSuccess(JSONObject result) {
		mResultObj = result;
		iv_back.setImageResource(R.drawable.taorecorder_recorder_close);
		mPubSuccess = true;
		mUploading = false;
		if (mNewDialog != null && mNewDialog.isShowing()) {
			mNewDialog.setMsg(getResources().getString(
					R.string.taorecorder_video_publish_success));
			resetDialogState();
		}
	}

	/**
	 * An empty message falls back to the generic publish-failed text.
	 */
	@Override
	public void onPublishFeedError(String message) {
		if (TextUtils.isEmpty(message)) {
			uploadFailed(getResources().getString(
					R.string.taorecorder_video_publish_failed));
		} else {
			uploadFailed(message);
		}
	}

	/**
	 * On failure or cancel, the typed title is put back into the intent under PUBLISH_TITLE_KEY. A
	 * new instance started with that intent refills the title in onCreate.
	 */
	@Override
	public void finish() {
		if (mPubSuccess) {
			setResult(RESULT_OK, getIntent());
		} else {
			getIntent().putExtra(Constants.PUBLISH_TITLE_KEY,
					mEdtTitle.getText().toString());
			setResult(RESULT_CANCELED, getIntent());
		}
		super.finish();
	}

	/**
	 * Without a valid session it only starts login, and the user must tap publish again. Each
	 * publish creates a new manager that reports back to this activity. An empty title is sent as
	 * "", and the title is trimmed.
	 */
	private void publish() {
		if (!Login.checkSessionValid()) {
			Login.login(true);
		} else {
			mRecorderManager = new TBAVRecorderManager(this, this);
			String title = mEdtTitle.getText().toString();
			if( TextUtils.isEmpty(title) ){
				title = "";
			}
			mRecorderManager.publishFeed(mTempVideoPath, mTvTopic.getText()
					.toString(), title.trim(), "2000");
		}
	}

}
