/*
 * Buffers log entries and writes them to a log file from one background HandlerThread, so callers
 * do not wait on file I/O. The public methods only post messages. enqueue sends what 1 with the
 * entry, flush sends 2, flushBuffer 3, setThreadPriority 5 and closeFile 6, and the handler does
 * the matching file or store work in queue order, with 2, 3 and 6 placed at the front. The thread
 * is created by the first enqueue. cacheSize rises by each entry's lineNumber when it is queued
 * and falls when it is handled, and isCacheFull lets callers drop entries while that backlog is
 * large.
 */
package com.alibaba.sdk.android.tlog.collect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.alibaba.sdk.android.tlog.file.LogFileManager;
import com.alibaba.sdk.android.tlog.file.UploadRecordStore;
import com.alibaba.sdk.android.tlog.util.FileUtils;

import java.util.Formatter;
import java.util.Locale;

public final class CollectManager {
	private static CollectManager instance = new CollectManager();
	private LogFileManager fileWriter;
	private volatile boolean running = false;
	private HandlerThread thread;
	private Handler handler;
	/**
	 * Sum of the size estimates of entries queued but not yet handled; changed only inside
	 * synchronized blocks and read without a lock.
	 */
	private volatile long cacheSize = 0L;
	/**
	 * 500 * 1024 = 512000 estimated characters of backlog before isCacheFull reports true.
	 */
	private long maxCacheSize = 500 * 1024L;
	/**
	 * Reused for every record; formatRecord is called only from the handler thread, so this and
	 * formatBuilder are never used by two threads at once.
	 */
	private StringBuilder lineBuilder = new StringBuilder(512);
	private StringBuilder formatBuilder = new StringBuilder(512);
	/**
	 * Appends into formatBuilder, so clearing formatBuilder resets what the next format call
	 * returns.
	 */
	private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
	private int threadPriority = Process.THREAD_PRIORITY_LOWEST;
	
	private CollectManager() {
	}
	
	public static CollectManager getInstance() {
		return instance;
	}
	
	/**
	 * The record holds the level name, timestamp, tag, method name and message joined by a comma,
	 * module, and arguments, with fields split by FIELD_SEPARATOR and closed by RECORD_END. A null
	 * entry or any exception gives null, and the handler then drops the entry.
	 */
	private String formatRecord(LogEntry entry) {
		try {
			if (entry == null) {
				return null;
			}
			
			lineBuilder.setLength(0);
			
			if (entry.level != null) {
				lineBuilder.append(entry.level.getName());
			}
			lineBuilder.append(TlogFormat.FIELD_SEPARATOR);
			lineBuilder.append(entry.timestamp);
			lineBuilder.append(TlogFormat.FIELD_SEPARATOR);
			lineBuilder.append(entry.tag);
			lineBuilder.append(TlogFormat.FIELD_SEPARATOR);
			lineBuilder.append(entry.methodName);
			lineBuilder.append(",");
			lineBuilder.append(entry.message);
			lineBuilder.append(TlogFormat.FIELD_SEPARATOR);
			lineBuilder.append(entry.module);
			lineBuilder.append(TlogFormat.FIELD_SEPARATOR);
			
			// With no threadName the arguments are joined by single spaces, e.g. args {"a", 1}
			// give "a 1"; otherwise threadName serves as the format pattern for the arguments.
			if (TextUtils.isEmpty(entry.threadName)) {
				for (int i = 0; entry.args != null && i < entry.args.length; ++i) {
					lineBuilder.append(entry.args[i]);
					if (i != entry.args.length - 1) {
						lineBuilder.append(" ");
					}
				}
			} else {
				
				// Clears the previous record's text, since the formatter only appends.
				formatBuilder.setLength(0);
				lineBuilder.append(formatter.format(entry.threadName, entry.args).toString());
			}
			lineBuilder.append(TlogFormat.RECORD_END);
			
			return lineBuilder.substring(0);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Synchronized together with the running check, so two first enqueue calls cannot create two
	 * threads.
	 */
	private synchronized void startThread() {
		if (running) {
			return;
		}
		
		thread = new HandlerThread("LogCache", threadPriority);
		thread.start();
		handler = new Handler(thread.getLooper()) {
			
			@Override
			public final void handleMessage(Message msg) {
				
				switch (msg.what) {
					case 1:
						LogEntry entry = (LogEntry) msg.obj;
						synchronized (CollectManager.this) {
							// Subtracted before formatting, so the entry leaves the backlog even
							// when it is dropped.
							cacheSize = cacheSize - entry.lineNumber;
						}
						String data = formatRecord(entry);
						if (data == null) {
							return;
						}
						
						if (fileWriter != null) {
							fileWriter.write(data);
						} else {
							String fileName = null;
							if (TextUtils.isEmpty(fileName)) {
								fileWriter = new LogFileManager(FileUtils.getLogFilePath(TlogConfig.getContext(), fileName));
							} else {
								fileWriter = new LogFileManager(fileName);
							}
							
							// The file is opened on the first record. If open fails the looper
							// quits and later posts find a dead thread and send nothing, while
							// running stays true, so no new thread is started.
							if (fileWriter.open()) {
								fileWriter.write(data);
							} else {
								
								handler.getLooper().quit();
							}
						}
						break;
					
					case 2:
						if (fileWriter != null) {
							fileWriter.flushBuffer();
							UploadRecordStore.getInstance(TlogConfig.getContext()).flush();
						} else {
							UploadRecordStore.getInstance(TlogConfig.getContext()).flush();
						}
						break;
					
					case 3:
						if (fileWriter != null) {
							fileWriter.archiveAndReopen();
						}
						break;
					
					case 5:
						try {
							int pri = msg.arg1;
							Process.setThreadPriority(thread.getThreadId(), pri);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						break;
					
					case 6:
						if (fileWriter != null) {
							fileWriter.flushBufferWhenBack();
						}
						break;
				}
			}
		};
		
		// Set only after the handler exists, so enqueue does not see running true with a null
		// handler.
		running = true;
	}
	
	public final void enqueue(LogEntry entry) {
		if (!running) {
			startThread();
		}
		
		if (!running || entry == null) {
			return;
		}
		
		Message message = handler.obtainMessage();
		
		message.obj = entry;
		synchronized (this) {
			cacheSize = cacheSize + entry.lineNumber;
		}
		
		// After the looper has quit the entry is not sent, though its size was already added to
		// cacheSize.
		if (handler.getLooper().getThread().isAlive()) {
			message.what = 1;
			handler.sendMessage(message);
		}
	}
	
	public final void setThreadPriority(int pri) {
		// Kept for a thread that startThread creates later; a live thread is changed through
		// message 5.
		this.threadPriority = pri;
		if (handler != null && handler.getLooper().getThread().isAlive()) {
			Message message = handler.obtainMessage();
			
			message.what = 5;
			message.arg1 = pri;
			handler.sendMessage(message);
		}
	}
	
	public final boolean isCacheFull() {
		if (cacheSize > maxCacheSize) {
			return true;
		}
		
		return false;
	}
	
	public final void flush() {
		if (handler != null && handler.getLooper().getThread().isAlive()) {
			Message message = handler.obtainMessage();
			
			message.what = 2;
			// Placed at the front, so the buffer and the upload record store are flushed ahead of
			// pending writes.
			handler.sendMessageAtFrontOfQueue(message);
		}
	}
	
	public final void closeFile() {
		if (handler != null && handler.getLooper().getThread().isAlive()) {
			Message message = handler.obtainMessage();
			
			message.what = 6;
			handler.sendMessageAtFrontOfQueue(message);
		}
	}
	
	public final String getFilePath() {
		if (fileWriter != null) {
			return fileWriter.getFileName();
		}
		
		return null;
	}
	
	public final void flushBuffer() {
		if (handler != null && handler.getLooper().getThread().isAlive()) {
			Message message = Message.obtain();
			
			message.what = 3;
			handler.sendMessageAtFrontOfQueue(message);
		}
	}
}
