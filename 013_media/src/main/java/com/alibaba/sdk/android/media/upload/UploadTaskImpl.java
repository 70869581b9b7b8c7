/*
 * Runs one upload of a byte array or a file as a Runnable that the engine executes. run checks the
 * process and the token, then performUpload sends either one multipart form request (for byte
 * data, or a file no larger than the clamped block size) or hands the file to a BlockManager that
 * uploads it in blocks. Every outcome goes through onUploadComplete, onUploadFailed or
 * onUploadCancelled. These set the shared state, call release to drop the task from the engine's
 * task map and its resume record, and post listener callbacks to the main thread. Pause, resume
 * and cancel change that same state, and resume can rebuild a file task from its resume record by
 * id.
 */
package com.alibaba.sdk.android.media.upload;

import android.text.TextUtils;

import com.alibaba.sdk.android.media.core.Config;
import com.alibaba.sdk.android.media.core.Constants;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.ut.UTData;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.Md5Utils;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.ProgressListener;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadTaskImpl extends UploadInfo implements Runnable, UploadTask, ProgressListener, Key {

	private static final String TAG = "UploadTaskImpl";

	/**
	 * 配置上传的一些基本信息 规则名和保存空间等
	 */
	UploadPolicy mUploadPolicy;

	/** 上传callback 监听 */
	UploadListener mListener;

	/** 操作分block 上传 的管理 */
	BlockManager mBlockTaskManager;

	/** 上传被管理的 */
	final UploadEngine mEngine;

	/** 断点续传记录的辅助类 */
	final ResumeTaskHelp mResumeHelp;

	/**
	 * Used on its own to rebuild a task from an id when resuming. It registers the task in the
	 * engine's map under that id at once, so release must run later to remove it. The type
	 * defaults to TYPE_FILE with no file, which is how onUploadResume detects a task that needs
	 * recovery.
	 */
	public UploadTaskImpl(String wantUploadTaskId, UploadEngine uploadEngine, UploadListener callback, String token) {
		mEngine = uploadEngine;
		uploadTaskId = wantUploadTaskId;
		this.mListener = callback;
		this.token = token;
		state = Upload.UploadImpl.UploadState.UPLOADING;
		type = TYPE_FILE;
		mResumeHelp = new ResumeTaskHelp(this);
		// 入对象管理器
		mEngine.mTasks.put(wantUploadTaskId, this);
	}

	/**
	 * 上传文件的时候构造
	 * 
	 * @param namespace
	 *            空间
	 * @param uploadEngine
	 * @param file
	 * @param builder
	 *            上传参数
	 * @param callback
	 *            回调
	 * @param token
	 *            认证的 token
	 */
	public UploadTaskImpl(String namespace, UploadEngine uploadEngine, File file,
			UploadOptions builder, UploadListener callback, String token) {
		// Each new file task gets a fresh UUID as its id.
		this(StringUtils.getUUID(), uploadEngine, callback, token);
		this.file = file;
		this.namespace = namespace;
		uploadOptions = builder;
	}

	/**
	 * 上传byte 时候构造
	 */
	public UploadTaskImpl(String namespace, UploadEngine uploadEngine, byte[] data, String fileName,
			UploadOptions uploadOptions, UploadListener callback, String token) {
		this(StringUtils.getUUID(), uploadEngine, callback, token);
		this.data = data;
		this.dataName = fileName;
		this.namespace = namespace;
		this.uploadOptions = uploadOptions;
		// Set after delegating, so it overrides the TYPE_FILE default from the base constructor.
		type = TYPE_BTYES;
	};

	/**
	 * Also called by the retry path and by resume, so it forces the state back to UPLOADING before
	 * resubmitting the task to the engine.
	 */
	public void startUpload() {
		buildUploadPolicy();
		setState(Upload.UploadImpl.UploadState.UPLOADING);
		mEngine.submit(this);
	}

	private void buildUploadPolicy() {
		// The policy is built only once, so retries reuse the same name and namespace. Byte
		// uploads use dataName; files use the builder's name or else the file name.
		if (mUploadPolicy == null) {
			UploadPolicy.Builder builder = uploadOptions.builder.policyBuilder;
			String name = (type == TYPE_BTYES) ? dataName : getName(file, builder.getName());
			builder.name(name);
			builder.namespace(namespace);
			mUploadPolicy = builder.build();
		}

	}

	/**
	 * An empty name falls back to the file name without its last extension: "photo.backup.jpg"
	 * gives "photo.backup" and "README" stays as is. A non-empty name is returned unchanged.
	 */
	private String getName(File file, String name) {
		if (TextUtils.isEmpty(name)) {
			name = file.getName();
			int end = name.lastIndexOf('.');
			if (end != -1) {
				name = name.substring(0, end);
			}
		}
		return name;
	}

	@Override
	public void run() {
		try {
			// Both checks must pass; checkToken may already have called onUploadFailed before it
			// returns false.
			if (CheckProcess.check(this) && checkToken()) {
				performUpload();
			}
		} catch (Throwable e) {
			MediaLog.e(TAG, "performUpload  error:" + e.toString());
			MediaLog.printStack(e);
			// A failure is reported only while the task is still UPLOADING, so a paused or
			// cancelled task gets no failure from a thrown error.
			if (getState() == Upload.UploadImpl.UploadState.UPLOADING) {
				onUploadFailed(e.toString(), true);
			}
		}

	}

	/*
	 * 根据上传方式 是表单上传还是 分block 上传
	 */
	private void performUpload() {
		MediaLog.i(TAG, "performUpload");
		// mAkToken was set by checkToken just before, so a missing namespace can be derived from
		// it.
		if (null == namespace && null != mAkToken) {
			namespace = EncodeUtil.getNamespace(mAkToken);
		}
		// Byte data always goes through a form upload, whatever its size.
		if (type == TYPE_BTYES) {
			formUploader();
			return;
		}

		// 判断是否 需要开启 断点上传的模式
		if (uploadOptions.needRecorder && isRecorder.compareAndSet(false, true)) {
			// 有些时候 需要重试 所以只记录一次就行、
			mResumeHelp.recordTask();
		}
		if (needBlockUpload()) {// 大于阀值 上传大文件
			// The blocks and their manager are kept across retries, so blocks that were already
			// sent keep their state.
			if (blocks == null) {
				blocks = Block.getBlocks(getFile(), getBlockSize());
			}

			if (mBlockTaskManager == null) {
				mBlockTaskManager = new BlockManager(this);
			}
			mBlockTaskManager.performUpload();

		} else {
			formUploader();
		}

	}

	public int getBlockSize() {
		// Clamps the option into the range [UPLOAD_BLOCK_MIN_SIZE, UPLOAD_BLOCK_MAX_SIZE]; a value
		// below the minimum becomes the minimum.
		return Math.max(Math.min(uploadOptions.blockSize, Config.UPLOAD_BLOCK_MAX_SIZE), Config.UPLOAD_BLOCK_MIN_SIZE);
	}

	private boolean needBlockUpload() {
		// Block upload is chosen only when the total is strictly larger than one block; a file
		// exactly one block long goes as a form.
		boolean blockUpload = getBlockSize() < getTotal();
		return blockUpload;
	}

	/**
	 * 直接采用 表单的上传方式 来上传 文件
	 */
	private void formUploader() {

		MediaLog.i(TAG, "start formUploader  ");

		UploadFailReason failReason = null;

		String utSessionID = UTAgent.sessionID();

		String requestId = null;

		long requestTimeStamp = System.currentTimeMillis(), responseTimeStamp = 0;

		boolean useHttpDNS = false;

		try {

			// When type equals 1, the byte array is sent; otherwise the no-argument overload
			// passes null, which makes getFormContent use the file.
			HashMap<String, Object> content = (1 == type) ? getFormContent(data)
					: getFormContent();
			HashMap<String, String> heards = getAuthorHeader();
			heards.put(UTAgent.sessionHeader(), utSessionID);
			// This task is passed as the ProgressListener, so transferred receives the progress of
			// the request.
			NetworkResponse rMessage = UploadHttpUtils.uploadFile(heards,
					content,
					this);

			responseTimeStamp = System.currentTimeMillis();

			if (rMessage != null) {
				String responseStr = rMessage.getStrBody();
				useHttpDNS = rMessage.useHttpDNS;
				requestId = NetworkResponse.parseValueFromJson(responseStr, "requestId");
				// Success needs both an OK status and a body that parseResult can turn into a
				// result.
				boolean success = rMessage.isOk() && parseResult(responseStr);
				if (!success) {
					failReason = new UploadFailReason(rMessage.statusCode, responseStr);
				}
			} else {
				failReason = new UploadFailReason("upload no response");
			}
		} catch (Exception e) {
			failReason = new UploadFailReason(e.getMessage());
			MediaLog.printStack(e);
		} finally {
			// The report is sent for every attempt, even when onUploadFailed has just restarted
			// the upload through a retry. The code 20300 marks success and 20301 marks failure.
			int errorCode = 20300;
			String msg = null;
			if (null == failReason) {
				onUploadComplete();
				msg = "success";
			} else {
				onUploadFailed(failReason, true);
				msg = "failed";
				errorCode = 20301;
			}
			// Uses the byte length when data is set and the file length otherwise.
			long sendDate = (null == data) ? file.length() : data.length;
			UTData utData = new UTData("upload");
			utData.putCommonProperties(responseTimeStamp - requestTimeStamp, errorCode, msg, requestTimeStamp,
					utSessionID);
			utData.putUploadProperties(namespace, requestId, useHttpDNS, mUploadPolicy.dir, mUploadPolicy.name,
					sendDate);
			UTAgent.report(utData);
		}
	}

	/**
	 * <br/>
	 * 解析 接口上传 返回的JSON。<br/>
	 * 如: { "uri":"00010002", <br/>
	 * "url":"http://******", <br/>
	 * "name":"file.jpg", <br/>
	 * "dir":"upload/photos/", <br/>
	 * "requestId":"55e5d754a44111a8080068dc" }<br/>
	 *
	 *
	 * @param result
	 *            解析内容
	 */
	public boolean parseResult(String result) {
		// The dir, name, url and uri fields are required: getString throws JSONException when one
		// is missing, and so does a non-JSON body, which makes this return false. All other fields
		// fall back to defaults.
		try {
			JSONObject obj = new JSONObject(result);
			String dir = obj.getString("dir");
			String name = obj.getString("name");
			String url = obj.getString("url");
			String requestId = obj.optString("requestId", null);
			String uri = obj.getString("uri");
			String mimeType = obj.optString("mimeType", null);
			boolean isImage = obj.optBoolean("isImage", false);
			long fileModified = obj.optLong("fileModified", 0);
			int fileSize = obj.optInt("fileSize", 0);
			String fileId = obj.optString("fileId", null);
			String returnBody = obj.optString("returnBody", null);
			String customBody = obj.optString("customBody", null);
			setResult(new UploadTask.Result(url, dir, name, requestId, uri, mimeType, isImage, fileModified, fileSize,
					fileId, returnBody, customBody, result));
			return true;
		} catch (JSONException e) {
			MediaLog.printStack(e);
			MediaLog.e(TAG, "parseUploadFileResult---e:" + e.getMessage());
		}

		return false;
	}

	@Override
	public synchronized void transferred(long transferedBytes, long totalSize) {

		// In block mode the passed byte count is ignored and recomputed from all blocks.
		// Synchronization serialises concurrent block callbacks.
		if (isBlockUpload()) {
			transferedBytes = getBlockSendData();
		}
		long tempTotal = getTotal();
		// The count is capped at the total.
		current = Math.min(transferedBytes, tempTotal);

		if (getState() == Upload.UploadImpl.UploadState.UPLOADING) {
			// A full count is reported as total minus one, so only onUploadComplete delivers 100%;
			// for example, 1000 of 1000 bytes is reported as 999.
			onUploading((current == tempTotal) ? (current - 1) : current,
					tempTotal);
		}
	}

	/*
	 * 获取block 已经发送了的bytes
	 */
	long getBlockSendData() {
		long current = 0;
		if (null != blocks && blocks.length > 0) {
			for (Block b : blocks) {
				if (null == b) {
					continue;
				}
				// A block in state SUCCESS counts its full size, and any other block counts the bytes
				// sent so far.
				current += (b.state == Block.SUCCESS) ? b.size : b.sendBytes;
			}
		}
		return current;
	}

	/**
	 * 
	 * @param current
	 *            当前的上传bytes
	 * @param total
	 *            总的上传bytes
	 */
	public void onUploading(final long current, final long total) {

		// Listeners are always called on the main thread. They receive a snapshot holding the
		// captured counts and the tag, with a null result and file.
		MainThreadDelivery.run(new Runnable() {

			@Override
			public void run() {

				UploadTask tempUpload = new UploadTask() {

					public long getTotal() {
						return total;
					}

					public long getCurrent() {
						return current;
					}

					public Result getResult() {
						return null;
					}

					public String getTag() {
						return uploadOptions.tag;
					}

					public File getFile() {
						return null;
					}
				};
				mListener.onUploading(tempUpload);
			}
		});

	}

	/**
	 * current is set to the total before the state becomes SUCCESS, so later pause or cancel calls
	 * see current == total and return false. The final 100% progress is posted before the
	 * completion callback.
	 */
	public void onUploadComplete() {

		MediaLog.i(TAG, " onUploadComplete  ");
		long tempTotal = getTotal();
		setCurrent(tempTotal);
		setState(Upload.UploadImpl.UploadState.SUCCESS);
		onUploading(tempTotal, tempTotal);
		release();
		MainThreadDelivery.run(new Runnable() {

			@Override
			public void run() {
				mListener.onUploadComplete(UploadTaskImpl.this);
			}
		});

	}

	public boolean onUploadCancelled() {
		MediaLog.i(TAG, "  onUploadCancelled ");

		// Compares against the total field, not getTotal(). When they are equal the upload has
		// finished, and nothing is cancelled.
		if (current == total) {// 表示已经完成了上传
			return false;
		}
		// Only a paused block upload gets the cancel callback here. In other cases the callback
		// relies on onUploadFailed, which posts onUploadCancelled when the state is CANCEL.
		if (isBlockUpload() && getState() == Upload.UploadImpl.UploadState.PAUSE) {

			MainThreadDelivery.run(new Runnable() {

				@Override
				public void run() {
					mListener.onUploadCancelled(UploadTaskImpl.this);
				}
			});

		}

		setState(Upload.UploadImpl.UploadState.CANCEL);

		release();

		// The blocks are cancelled on the server only when the network is connected and a
		// BlockManager exists; the work runs on the engine.
		if (NetUtils.isConnection() && mBlockTaskManager != null) {
			mEngine.submit(new Runnable() {

				@Override
				public void run() {// 取消分块上传
					mBlockTaskManager.doBlockCancel();
				}
			});

		}

		return true;

	}

	public void onUploadFailed(String msg, boolean clear) {

		onUploadFailed(new UploadFailReason(msg), clear);

	}

	public void onUploadFailed(UploadFailReason reason, boolean clear) {
		if (null == reason) {
			reason = UploadFailReason.UNKNOWN;
		}
		// A retry needs isRetry, the UPLOADING state and a reason that checkFail accepts. It
		// restarts silently, with no callback and no release.
		if (isRetry() && getState() == Upload.UploadImpl.UploadState.UPLOADING && reason.checkFail(this)) {// 失败重试
			startUpload();
			return;
		}

		if (getState() == Upload.UploadImpl.UploadState.CANCEL) {
			MainThreadDelivery.run(new Runnable() {
				@Override
				public void run() {
					mListener.onUploadCancelled(UploadTaskImpl.this);
				}
			});

		}

		MediaLog.e(TAG, "onUploadFailed :" + reason.toString());
		setState(Upload.UploadImpl.UploadState.FAIL);

		// The resume path passes false here, which keeps the task in the engine map and keeps its
		// resume record so it can be resumed again.
		if (clear) {
			release();
		}

		final UploadFailReason mReason = reason;

		MainThreadDelivery.run(new Runnable() {
			@Override
			public void run() {
				mListener.onUploadFailed(UploadTaskImpl.this, mReason);
			}
		});

	}

	/**
	 * Removes the resume record, the engine map entry and the block cache.
	 */
	private void release() {
		mResumeHelp.del();
		mEngine.mTasks.remove(uploadTaskId);
		if (mBlockTaskManager != null) {
			mBlockTaskManager.clearCache();
		}
	}

	public String getTag() {
		return uploadOptions.tag;
	}

	public boolean onUploadPause() {
		MediaLog.i(TAG, "onUploadPause ");
		// Only block uploads can pause, because a form upload is a single request.
		if (!isBlockUpload()) {
			return false;
		}
		if (current == total) {// 表示已经完成了上传
			return false;
		}
		if (getState() == Upload.UploadImpl.UploadState.UPLOADING) {
			setState(Upload.UploadImpl.UploadState.PAUSE);
			return true;
		}
		return false;
	}

	// 为方便断点续传 保证只对初始上传时记录
	private final AtomicBoolean isRecorder = new AtomicBoolean(false);

	public void onUploadResume() {
		String errorMsg = null;
		UploadFailReason reason = null;
		// Resume fails without a listener, or when the task already succeeded or was cancelled.
		// The failure passes clear = false, so the record survives.
		if (mListener == null) {
			errorMsg = " resumed upload fail : listener == null";
		} else if (state == Upload.UploadImpl.UploadState.SUCCESS || state == Upload.UploadImpl.UploadState.CANCEL) {
			errorMsg = " resumed upload fail : task has been canceled";
		}
		if (!StringUtils.isBlank(errorMsg)) {
			reason = new UploadFailReason(Constants.ErrorCode.RESUME_FAIL, errorMsg);
			onUploadFailed(reason, false);
			return;
		}
		// Recovery reads the resume record, so the work runs on the engine instead of the caller's
		// thread.
		mEngine.submit(new Runnable() {

			@Override
			public void run() {
				MediaLog.i(TAG, "onUploadResume");
				// A task built from the id alone has type TYPE_FILE and no file. It must be restored from
				// the resume record before it can upload.
				if (type == TYPE_FILE && file == null) {
					UploadFailReason reason = null;
					if (!mResumeHelp.exists(uploadTaskId)) {
						reason = new UploadFailReason(Constants.ErrorCode.RESUME_FAIL,
								" upload task cannot be found");
						onUploadFailed(reason, true);
						return;
					}
					if (!mResumeHelp.recoveryTask()) {
						reason = new UploadFailReason(Constants.ErrorCode.RESUME_FAIL,
								"recovery upload failed");
						onUploadFailed(reason, true);
						return;
					}
					// Marks the task as already recorded, so the compareAndSet in performUpload
					// does not write the record again.
					isRecorder.set(true);
				}
				startUpload();
			}
		});
	}

	/**
	 * 表单上传时的 参数
	 */
	HashMap<String, Object> parts;

	public HashMap<String, Object> getFormContent() {
		return getFormContent(null);
	}

	public HashMap<String, Object> getFormContent(byte[] data) {
		// The parts are built once and cached, so retries resend the same fields, including the
		// md5.
		if (parts == null) {

			parts = new HashMap<String, Object>();

			if (!StringUtils.isBlank(mUploadPolicy.dir)) {
				parts.put("dir", mUploadPolicy.dir);
			}
			parts.put("name", mUploadPolicy.name);
			// An empty byte array counts as no data, and the file is used instead.
			boolean isbyte = (data != null && data.length > 0);

			if (uploadOptions.checkMd5) {
				parts.put("md5", isbyte ? Md5Utils.getMD5String(data) : getMd5());
			}
			parts.put("size", isbyte ? (long) data.length : file.length());
			parts.put("content", isbyte ? data : file);
			if (uploadOptions.metaMap != null) {
				Iterator<Entry<String, String>> meta = uploadOptions.metaMap.entrySet().iterator();
				while (meta.hasNext()) {
					Map.Entry<String, String> entry = meta.next();
					// Meta and var entries are sent with "meta-" and "var-" prefixes. extendMap
					// entries keep their bare keys, so they can overwrite fields such as "name".
					parts.put("meta-" + entry.getKey(), entry.getValue());
				}
			}
			if (uploadOptions.varMap != null) {
				Iterator<Entry<String, String>> var = uploadOptions.varMap.entrySet().iterator();
				while (var.hasNext()) {
					Map.Entry<String, String> entry = var.next();
					parts.put("var-" + entry.getKey(), entry.getValue());
				}
			}
			if (uploadOptions.extendMap != null) {
				Iterator<Entry<String, Object>> var = uploadOptions.extendMap.entrySet().iterator();
				while (var.hasNext()) {
					Map.Entry<String, Object> entry = var.next();
					parts.put(entry.getKey(), entry.getValue().toString());
				}
			}
		}
		return parts;
	}

	String mAkToken = null;
	String mSidPolicy = null;

	private boolean checkToken() {
		// Token sources are tried in order: the token passed by the caller, an AK token obtained
		// earlier, the engine's generator, and finally a SID token per namespace.
		if (!StringUtils.isBlank(token)) {
			mAkToken = token;// 由用户传入
			return true;
		}
		if (!StringUtils.isBlank(mAkToken)) {// 之前已获取过 token
			return true;
		}

		if (mEngine.mTokenGenerator != null) {
			mAkToken = mEngine.mTokenGenerator.generateToken(mUploadPolicy);
			// An empty generated token fails the task and stops the run.
			if (TextUtils.isEmpty(mAkToken)) {
				onUploadFailed(" generateToken cannot be empty", true);
				return false;
			}

			return true;

		} else {
			// SID tokens are kept per namespace
			if (StringUtils.isBlank(namespace)) {
				onUploadFailed(" namespace cannot be empty", true);
				return false;
			}
			// The SID path needs a namespace; SidTokenManager.check then decides whether the
			// upload may go ahead.
			return SidTokenManager.check(this);
		}

	}

	private static final String AUTHOR = "Authorization";
	private static final String UPLOAD_TYPE = "UPLOAD_SID_SG ";
	private static final String ENCODEDPOLICY = "encodedPolicy";

	/**
	 * @return 表单上传的 时候请求header
	 */
	public HashMap<String, String> getAuthorHeader() {
		// An AK token, when present, takes precedence over the SID headers.
		if (!StringUtils.isBlank(mAkToken)) {
			return getAkHeaders();
		} else {
			return getSidHeaders();
		}

	}

	private HashMap<String, String> getAkHeaders() {
		HashMap<String, String> mHeader = new HashMap<String, String>();
		mHeader.put(AUTHOR, mAkToken);
		return mHeader;
	}

	private HashMap<String, String> getSidHeaders() {
		HashMap<String, String> mHeader = new HashMap<String, String>();

		// The SID header is the "UPLOAD_SID_SG " prefix followed by the namespace token in
		// URL-safe Base64; the encoded policy is added when it is not blank.
		String baseToken = SidTokenManager.get(namespace).token;

		String sToken = UPLOAD_TYPE + EncodeUtil.encodeWithURLSafeBase64(baseToken);
		mHeader.put(AUTHOR, sToken);

		String mPolicy = getSidPolicy();
		if (!StringUtils.isBlank(mPolicy)) {
			mHeader.put(ENCODEDPOLICY, mPolicy);
		}
		return mHeader;
	}

	/**
	 * @return 上传的 Policy Base64 的字符串
	 */
	String getSidPolicy() {
		// Encoded only once and cached in mSidPolicy for later requests.
		if (StringUtils.isBlank(mSidPolicy)) {
			mSidPolicy = mUploadPolicy.getEncodedPolicy();
		}
		return mSidPolicy;
	}

}
