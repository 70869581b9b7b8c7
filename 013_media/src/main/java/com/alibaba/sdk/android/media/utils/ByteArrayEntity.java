/*
 * Wraps a slice of a byte array as a repeatable HTTP entity that can report upload progress. The
 * constructor checks the slice bounds, wraps the listener in a TransferProgressHelper and picks a
 * chunk size. With a listener, writeTo sends the bytes in chunks. Before each chunk it checks the
 * UploadInfo state and stops when that state is not UPLOADING. After each chunk it reports the
 * cumulative count. For block uploads, progress goes per block into UploadInfo.
 */
package com.alibaba.sdk.android.media.utils;

import com.alibaba.sdk.android.media.upload.Upload;
import com.alibaba.sdk.android.media.upload.UploadInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * BYTE数组entity封装，实现进度信息的记录与回调
 * 
 */

public final class ByteArrayEntity extends AbstractHttpEntity implements Cloneable {

	private final byte[] b;
	private final int off;
	private final int len;
	private final int progressStep;
	private final TransferProgressHelper progressHelper;

	private static final int maxStep = 1024;
	private static final int minStep = 2;

	public ByteArrayEntity(final byte[] b,
			ProgressListener uploadListener, int blockIndex) {
		this(b, 0, b.length, uploadListener, blockIndex);
	}

	public ByteArrayEntity(final byte[] b, final int off, final int len,
			ProgressListener uploadListener, int blockIndex) {
		super();
		// The off + len < 0 test catches int overflow when both values are large.
		if (off < 0 || off > b.length || len < 0
				|| ((off + len) < 0) || ((off + len) > b.length)) {
			throw new IndexOutOfBoundsException("off: " + off + " len: " + len
					+ " b.length: " + b.length);
		}
		this.b = b;
		this.off = off;
		this.len = len;
		this.progressHelper = new TransferProgressHelper(uploadListener, blockIndex);
		this.progressStep = initProgressStep();
	}

	private int initProgressStep() {
		// The chunk is len/20 in KiB, clamped to 2..1024 KiB. For example, 1,048,576 bytes gives
		// 51 KiB = 52,224 bytes, and 10,000 bytes gives 0, raised to 2 KiB = 2,048 bytes.
		int tmpProgressStep = len / 1024 / 20;
		tmpProgressStep = Math.max(tmpProgressStep, minStep);
		tmpProgressStep = Math.min(tmpProgressStep, maxStep);
		return tmpProgressStep * 1024;
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return this.len;
	}

	/**
	 * Each call returns a fresh stream over the same slice, which is what lets isRepeatable return
	 * true.
	 */
	public InputStream getContent() {
		return new ByteArrayInputStream(this.b, this.off, this.len);
	}

	public void writeTo(final OutputStream outstream) throws IOException {
		// The progress path is taken only when there is a listener. Only an UploadInfo listener
		// has a state that the status check reads; other listeners count as uploading.
		if (progressHelper.listener != null) {
			writeWithProgress(outstream);
		} else {
			outstream.write(this.b, this.off, this.len);
			outstream.flush();
		}
		outstream.flush();
	}

	private void writeWithProgress(final OutputStream outstream)
			throws IOException {
		int transportedLen = 0;
		// With len 5000 and a 2048-byte step, this writes 2048, 2048, then 904 bytes, and reports
		// 2048, 4096 and 5000 of 5000.
		while (transportedLen < len) {
			int leftLen = len - transportedLen;
			int writeLen = leftLen < progressStep ? leftLen : progressStep;
			// The state is checked before each chunk, so a status change stops the write only at
			// the next chunk boundary.
			if (!progressHelper.isTaskStatusUploading()) {
				MediaLog.w("ByteArrayEntity", "Task's status is not UPLOADING, stop writing date.");
				return;
			}
			outstream.write(b, off + transportedLen, writeLen);
			transportedLen += writeLen;
			// The cumulative byte count is passed, not the size of this chunk.
			progressHelper.transfer(transportedLen, len);
		}
	}

	public boolean isStreaming() {
		return true;
	}

	/**
	 * TransferProgressHelper
	 */
	private class TransferProgressHelper {
		
		final ProgressListener listener;

		private final UploadInfo blockUploadInfo;
		private final int blockIndex;
		private boolean isBlock = false;

		public TransferProgressHelper(ProgressListener taskProgressListener, int index) {
			this.listener = taskProgressListener;
			this.blockIndex = index;
			// Only an UploadInfo listener supplies the task state and the per-block progress
			// store.
			this.blockUploadInfo = listener instanceof UploadInfo ? (UploadInfo) listener : null;
			checkIsBlock();
		}

		public void transfer(long increaseBytes, long totalBytes) {
			if (isBlock) {
				// In block mode, the block's cumulative bytes go into UploadInfo, and the listener
				// gets 0 with the total.
				blockUploadInfo.setUploadProgress(blockIndex, increaseBytes);
				increaseBytes = 0;
			}
			listener.transferred(increaseBytes, totalBytes);
		}
		
		public boolean isTaskStatusUploading() {
			if (blockUploadInfo == null
					|| blockUploadInfo.getState() ==  Upload.UploadImpl.UploadState.UPLOADING) {
				return true;
			} else {
				return false;
			}
		}

		private void checkIsBlock() {
			if (blockIndex < 0) {
				isBlock = false;
			} 
			if (blockUploadInfo != null) {
				// isBlock is set from UploadInfo.isBlockUpload when there is an UploadInfo;
				// otherwise it stays false.
				isBlock = blockUploadInfo.isBlockUpload();
			}
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the byte array and the progress
		// helper.
		return super.clone();
	}
}
