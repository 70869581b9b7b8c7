/*
 * Saves a recorded video and a thumbnail cover under the external storage "taobao" folder, uploads
 * both through FileUploadMgr, and posts a feed through an mtop request once both server paths are
 * known. The public publishFeed resets the state and calls saveAndUpload, which runs the save work
 * on mHanderThread's handler and then queues the two uploads on the UI thread. Each upload's
 * onFinish stores its server path and calls the private publishFeed, which sends only when both
 * paths are set and nothing is publishing or cancelled, so the later of the two completions starts
 * the request. Upload, start, progress and publish results go to the IPublishFeedListener. destroy
 * cancels queued uploads, quits the thread and drops the activity and listener, after which
 * callbacks that check those fields do nothing.
 */
package com.taobao.av.logic.manage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.av.common.IPublishFeedListener;
import com.taobao.av.common.TBAVThread;
import com.taobao.av.util.FileUtils;
import com.taobao.av.util.MediaFileUtils;
import com.taobao.av.util.SystemUtil;
import com.taobao.login4android.api.Login;
import com.taobao.tao.remotebusiness.IRemoteListener;
import com.taobao.tao.remotebusiness.RemoteBusiness;
import com.taobao.tao.util.TaoHelper;
import com.taobao.taorecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.upload.FileUploadBaseListener;
import mtopsdk.mtop.upload.FileUploadMgr;
import mtopsdk.mtop.upload.domain.UploadFileInfo;

public class TBAVRecorderManager implements Handler.Callback {
	private final static String TAG = "TBAVRecorderManager";

	/**
	 * Biz codes that genUploadFileInfo sets on an upload, chosen by VIDEO_TYPE or IMAGE_TYPE.
	 */
	public final static String MTOP_VIDEO_BIZ_CODE = "wantu_video";
	public final static String MTOP_IMAGE_BIZ_CODE = "m_tb_svideo_preimg";

	public final static int UPLOAD_VIDEO = 100;
	public final static int UPLOAD_IMAGE = 101;

	/**
	 * Type selectors for genUploadFileInfo; any other value leaves the upload's biz code unset.
	 */
	public final static int VIDEO_TYPE = 0;
	public final static int IMAGE_TYPE = 1;

	/**
	 * Computed once when the class loads; the saved video and its cover both land here, for
	 * example <storage root>/taobao/VID_..._123.mp4 and .jpg.
	 */
	private final static String VIDEO_TARGET_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "taobao";

	/**
	 * Its handler runs the file saving and upload setup; it is created in the constructor with
	 * this object as the message callback.
	 */
	private TBAVThread mHanderThread;
	/**
	 * Set by saveVideo and saveCover; a null cover path means no thumbnail could be made for the
	 * last saved video.
	 */
	private String mLocalVideoPath, mLocalCoverPath;
	/**
	 * Filled in by the upload onFinish callbacks; both must be non-empty before the feed is sent.
	 */
	private String mServerVideoPath, mServerCoverPath;
	private String mTopic, mTitle, mFeedType;
	
	private Activity mActivity;
	private IPublishFeedListener mPubFeedListener;

	/**
	 * Kept so that cancelPublish can remove these tasks from FileUploadMgr.
	 */
	private UploadFileInfo mVideoInfo, mCoverInfo;
	// 是否正在发布
	private boolean mPublishing;
	// 是否已经取消
	private boolean mCanceled;

	public TBAVRecorderManager(Activity activity,
			IPublishFeedListener pubFeedListener) {
		mHanderThread = new TBAVThread("avrecorder", this);
		
		mActivity = activity;
		mPubFeedListener = pubFeedListener;
	}

	/**
	 * 在UI线程添加上传任务
	 * 
	 * @param uploadFileInfo
	 * @param listener
	 */
	private void uploadFile(final UploadFileInfo uploadFileInfo,
			final FileUploadBaseListener listener) {
		// With no logged-in user nothing is queued and no error callback fires, so the caller gets
		// no signal.
		if (TextUtils.isEmpty(Login.getUserId())) {
			// 没有登录，不能上传文件
			return;
		}

		if (mHanderThread == null) {
			return;
		}

		// Posting to the handler first means the task is queued after any save work already posted
		// there; addTask itself then runs on the UI thread.
		mHanderThread.getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (mActivity == null) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FileUploadMgr.getInstance().addTask(uploadFileInfo,
								listener);
					}
				});
			}
		});
	}

	public void publishFeed(String path, String topic, String title,
			String feedType) {
		// Topic and feed type are required; without them the call returns with no callback.
		if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(feedType)) {
			return;
		}

		// Flags are reset so a manager that was cancelled or has already published can publish
		// again.
		mCanceled = false;
		mPublishing = false;// 重置标志
		mTitle = title;
		mTopic = topic;
		mFeedType = feedType;
		// Clearing the server paths makes the private publishFeed wait for fresh uploads of this
		// recording instead of reusing earlier results.
		mServerVideoPath = "";
		mServerCoverPath = "";
		if (TextUtils.isEmpty(mServerVideoPath)) {
			// 需要上传文件
			saveAndUpload(path);
		}
	}

	private void publishFeed() {
		// Called from both upload completions, so it must tolerate being called while one path is
		// still empty; the first call returns and the second sends.
		if (!TextUtils.isEmpty(mServerCoverPath)
				&& !TextUtils.isEmpty(mServerVideoPath) && !mPublishing
				&& !mCanceled) {
			// 开始发送到淘秀
			mPublishing = true;
			MtopRequest request = buildFeedRequest(genFeedObj(mServerVideoPath,
					mServerCoverPath, mTopic, mTitle, mFeedType));
			RemoteBusiness remoteBusiness = RemoteBusiness.build(request,
					TaoHelper.getTTID());
			remoteBusiness.registeListener(new IRemoteListener() {

				@Override
				public void onSuccess(int requestType,
						MtopResponse mtopResponse, BaseOutDo outdo,
						Object reserved) {
					if (SystemUtil.isApkDebugable()) {
						Log.e(TAG, "publishFeed onSuccess>>> "
								+ new String(mtopResponse.getBytedata()));
					}

					if (mPubFeedListener != null) {
						mPubFeedListener.onPublishFeedSuccess(mtopResponse
								.getDataJsonObject());
					}
				}

				@Override
				public void onError(int requestType,
						MtopResponse mtopResponse, Object reserved) {
					if (SystemUtil.isApkDebugable()) {
						Log.e(TAG, "publishFeed onError>>> "
								+ ((mtopResponse.getBytedata() != null) ? new String(
										mtopResponse.getBytedata()
										)
										: ((mtopResponse.getRetCode()) + "," + (mtopResponse
												.getRetMsg()))));
					}

					if (mActivity == null) {
						return;
					}

					// A generic message is used by default; a return code beginning with FAIL_BIZ,
					// for example "FAIL_BIZ_X", shows the server's retMsg instead.
					String errMsg = mActivity
							.getString(R.string.taorecorder_video_publish_failed);
					if (mtopResponse.getRetCode() != null
							&& mtopResponse.getRetCode().startsWith("FAIL_BIZ")) {
						errMsg = mtopResponse.getRetMsg();
					}
					if (mPubFeedListener != null) {
						mPubFeedListener.onPublishFeedError(errMsg);
					}
				}

			}).startRequest();
		}
	}

	/**
	 * { "content" : "{ "feedType":"常规", "topic":"这里是话题内容", "title" : "标题",
	 * "elements" : [ { "type":"video", "path":
	 * "<<coverpath>>", "videoPath":"<<videopath>>" } ] }" }
	 * content为序列化后的JSON字符串
	 * 
	 * @param videoPath
	 * @param coverPath
	 * @param topic
	 * @param title
	 * @param feedType
	 * @return
	 */
	private JSONObject genFeedObj(String videoPath, String coverPath,
			String topic, String title, String feedType) {
		// The content object is stored as a JSON string, so the request data is double encoded:
		// {"content":"{\"feedType\":...,\"elements\":[...]}"}.
		JSONObject ret = new JSONObject();
		JSONObject contentObj = new JSONObject();
		JSONObject elementObj = new JSONObject();

		elementObj.put("videoPath", videoPath);
		elementObj.put("path", coverPath);
		elementObj.put("type", "video");

		JSONArray elemArray = new JSONArray();
		elemArray.add(elementObj);

		contentObj.put("feedType", feedType);
		contentObj.put("topic", topic);
		contentObj.put("title", title);
		contentObj.put("elements", elemArray);

		ret.put("content", JSONObject.toJSONString(contentObj));
		return ret;
	}

	private MtopRequest buildFeedRequest(JSONObject feedObj) {
		MtopRequest request = new MtopRequest();
		request.setApiName("mtop.cybertron.feed.new");
		request.setVersion("3.0");
		request.setData(JSONObject.toJSONString(feedObj));

		return request;
	}

	/**
	 * 如果正在发布，则取消发布
	 */
	private void cancelPublish() {
		// mCanceled blocks the private publishFeed even if an upload finishes after this point.
		mCanceled = true;

		FileUploadMgr.getInstance().removeTask(mVideoInfo);
		FileUploadMgr.getInstance().removeTask(mCoverInfo);
	}

	/**
	 * Wraps a local file path in an UploadFileInfo whose biz code depends on the type.
	 */
	public UploadFileInfo genUploadFileInfo(int type, String path) {
		UploadFileInfo ret = new UploadFileInfo();

		ret.setFilePath(path);
		if (type == VIDEO_TYPE) {
			ret.setBizCode(MTOP_VIDEO_BIZ_CODE);
		} else if (type == IMAGE_TYPE) {
			ret.setBizCode(MTOP_IMAGE_BIZ_CODE);
		}

		return ret;
	}

	private void saveAndUpload(final String tempVideoPath) {
		if (mActivity == null || mHanderThread == null) {
			return;
		}

		mHanderThread.getHandler().post(new Runnable() {

			@Override
			public void run() {
				// 首先保存视频和图片
				String name = genFileName();
				// Order matters: saveCover builds the thumbnail from the mLocalVideoPath that
				// saveVideo sets, and both share one name.
				saveVideo(tempVideoPath, name);
				saveCover(name);

				// Without a cover of this recording nothing is uploaded or published.
				if (mLocalCoverPath == null) {
					if (mActivity != null) {
						final String errMsg = mActivity
								.getString(R.string.taorecorder_video_publish_failed);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mPubFeedListener != null) {
									mPubFeedListener.onPublishFeedError(errMsg);
								}
							}
						});
					}
					return;
				}

				// 然后上传封面和视频，两者都完成后发布
				mCoverInfo = genUploadFileInfo(IMAGE_TYPE, mLocalCoverPath);
				uploadFile(mCoverInfo, new FileUploadBaseListener() {

					@Override
					public void onError(String code, String msg, String fileKey) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener.onCoverUploadError(
												code, msg, fileKey);
									}
								}
							});
						}
					}

					@Override
					public void onError(String code, String msg) {
					}

					@Override
					public void onStart() {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener.onCoverUploadStart();
									}
								}
							});
						}
					}

					@Override
					public void onProgress(final int progress) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener
												.onCoverUploadProgress(progress);
									}
								}
							});
						}
					}

					@Override
					public void onFinish(String result) {

					}

					@Override
					public void onFinish(
							final UploadFileInfo uploadFileInfo, final String result) {
						// This is stored before publishFeed is posted to the UI thread, so the
						// gate there sees the cover path.
						mServerCoverPath = result;
						if (mPubFeedListener != null) {
							mPubFeedListener.onCoverUploadSuccess(
									uploadFileInfo, result);
						}

						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									publishFeed();
								}
							});
						}
					}
				});

				mVideoInfo = genUploadFileInfo(VIDEO_TYPE, mLocalVideoPath);
				uploadFile(mVideoInfo, new FileUploadBaseListener() {

					@Override
					public void onError(String code, String msg, String fileKey) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener.onVideoUploadError(
												code, msg, fileKey);
									}
								}
							});
						}
					}

					@Override
					public void onError(String code, String msg) {

					}

					@Override
					public void onStart() {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener.onVideoUploadStart();
									}
								}
							});
						}
					}

					@Override
					public void onProgress(final int progress) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener
												.onVideoUploadProgress(progress);
									}
								}
							});
						}

					}

					@Override
					public void onFinish(String result) {

					}

					@Override
					public void onFinish(final UploadFileInfo uploadFileInfo,
							final String result) {
						// This is stored on the upload callback before the UI runnable checks both
						// paths.
						mServerVideoPath = result;
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mPubFeedListener != null) {
										mPubFeedListener.onVideoUploadSuccess(
												uploadFileInfo, result);
									}
									publishFeed();
								}
							});
						}
					}
				});

			}
		});
	}

	/**
	 * 后台保存视频和封面图片
	 * 
	 * @param tempVideoPath
	 */
	public void save(final String tempVideoPath) {
		if (mActivity == null || mHanderThread == null) {
			return;
		}

		mHanderThread.getHandler().post(new Runnable() {

			@Override
			public void run() {
				String name = genFileName();

				saveVideo(tempVideoPath, name);

				saveCover(name);
			}
		});
	}

	private void saveVideo(String tempVideoPath, String name) {
		if (mActivity == null) {
			return;
		}

		// 保存视频到本地
		mLocalVideoPath = VIDEO_TARGET_DIR + "/" + name + ".mp4";
		FileUtils.copyFile(tempVideoPath, mLocalVideoPath);
		File videoFile = new File(mLocalVideoPath);
		// The media scanner broadcast makes the new file visible to gallery apps.
		mActivity.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
	}

	private void saveCover(String name) {
		if (mActivity == null) {
			return;
		}

		// 保存图片到本地
		String coverDir = VIDEO_TARGET_DIR + "/";
		String coverName = name + ".jpg";
		// The thumbnail is read from the saved copy, so it depends on saveVideo having run first.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mLocalVideoPath,
				Thumbnails.MINI_KIND);
		// If no thumbnail can be made, mLocalCoverPath stays null.
		mLocalCoverPath = null;
		if (bitmap != null) {
			mLocalCoverPath = MediaFileUtils.savePhotoToSDCard(bitmap,
					coverDir, coverName);
			// The bitmap is no longer needed once written, so its pixel memory is freed at once.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = null;
		}
		if (mLocalCoverPath != null) {
			File coverFile = new File(mLocalCoverPath);
			mActivity.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
							.fromFile(coverFile)));
		}
	}

	private String genFileName() {
		long tempTime = System.currentTimeMillis();
		// The millisecond suffix is not zero-padded: a time ending in 123 gives "...123", one
		// ending in 7 gives "..._7".
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_");
		String head = df.format(new Date(tempTime));
		return "VID_" + head + tempTime % 1000;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		}
		// Returning false leaves every message to the handler's own handling.
		return false;
	}

	public void destroy() {
		// Uploads are cancelled while their task info is still held; the thread is then quit and
		// the activity and listener cleared so pending runnables return early.
		cancelPublish();

		if (mHanderThread != null) {
			mHanderThread.quit();
		}

		mActivity = null;
		mPubFeedListener = null;
	}
}
