package com.alibaba.sdk.android.media.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public interface Cache<T> {
	
	/**
	 * 根据Key保存数据
	 * @param key
	 * @param data
	 */
	public boolean put(String key, T data);
	
	
	/**
	 * 根据Key获取数据
	 * @param key
	 */
	public T get(final String key);
	
	/**
	 * 根据Key删除数据
	 * @param key
	 */
	public boolean remove(final String key);
	
	/**
	 * 判断Key是否存在
	 * @param key
	 */
	public boolean exists(final String key);
	
	/**
	 * 清理缓存空间
	 */
	public void clear();
	
	/**
	 * 磁盘缓存
	 *
	 */
	public static final class DiskBasedCache implements Cache<byte[]>{
		/**
		 * Each entry is one file in mRootDirectory. mTotalSize is the summed length of those files
		 * and is rebuilt from the directory on construction.
		 */
		private static final String TAG = "DiskBasedCache";
		
		/** Total amount of space currently used by the cache in bytes. */
	    int mTotalSize = 0;
	    
	    /** The root directory to use for the cache. */
	    private final File mRootDirectory;
	    
	    /** The maximum size of the cache in bytes. */
		private final int mMaxCacheSizeInBytes;
	
	    /** Default maximum disk usage in bytes. */
	    private static final int DEFAULT_DISK_USAGE_BYTES = 20 * 1024 * 1024;
	
	    /** High water mark percentage for the cache */
	    private static final float HYSTERESIS_FACTOR = 0.9f;
	    
		public DiskBasedCache(Context ctx, String path) {
			this(new File(ctx.getCacheDir(), path), DEFAULT_DISK_USAGE_BYTES);
		}
		
		public DiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
			mRootDirectory = rootDirectory;
			mMaxCacheSizeInBytes = maxCacheSizeInBytes;
			// Creates the directory if it is missing, then counts the files already present, so
			// the size limit holds across restarts.
			if (!mRootDirectory.exists())
				mRootDirectory.mkdirs();
			
			//空间计算
			listFiles(new Process<File>() {
				@Override
				public void perform(File file) {
					mTotalSize += file.length();
				}
			});
		}
		
		/**
		 * Listing all files under mRootDirectory
		 * @param process
		 */
		private void listFiles(Process<File> process) {
			if (process == null)
				throw new IllegalArgumentException("Process must not be null");
			File files[] = null;
			// listFiles() yields null for a missing or unreadable directory, and then nothing is
			// processed. Only top-level entries are visited.
			if ((files = mRootDirectory.listFiles()) != null){
				for (final File f : files){
					if (f != null){
						process.perform(f);
					}
				}
			}
		}
			
		@Override
		public synchronized boolean put(String key, byte[] data) {
			// If adding this entry would extend the cache size beyond the max cache size, don't
			// even try to save it.  This avoids other entries being unnecessarily booted out.
			if (data.length >= mMaxCacheSizeInBytes){
				MediaLog.d(TAG, "put  data.length >= mMaxCacheSizeInBytes ");
				return false;
			}
			// Prune if needed.
			pruneIfNeeded(data.length);
			
			FileOutputStream fos = null;
			File file = getFileForKey(key);
			// length() is 0 for an absent file, so overwriting an entry changes the total only by
			// the difference. A 100-byte entry replaced by 40 bytes lowers it by 60.
			long countBefore = file.length();
			try {
				fos = new FileOutputStream(file);
				fos.write(data);
				fos.flush();
				fos.close();
				mTotalSize += (file.length() - countBefore);
				return true;
			} catch (IOException e) {
				MediaLog.printStack(e);
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ce) {
						MediaLog.printStack(ce);
					}
				}
				return false;
			}
		}

		@Override
		public synchronized boolean remove(String key) {
			boolean deleted = true; 
			File file = null;
			// getFileForKey never returns null. Removing an absent key returns false and leaves
			// the total unchanged.
			if ((file = getFileForKey(key)) != null){
				long length = file.length();
				deleted = file.delete();
				if (deleted) {
					mTotalSize -= length;
				}
			}
			return deleted;
		}
		
		/**
	     * Prunes the cache to fit the amount of bytes specified.
	     * @param neededSpace The amount of bytes we are trying to fit into the cache.
	     */
	    private void pruneIfNeeded(final int neededSpace) {
	        // With the default 20 MiB limit, the target is 18874368 bytes (90%). Files are deleted
	        // in listFiles() order, not by age or use, until the total plus neededSpace falls
	        // below the target.
	        final int targetSize = (int) (mMaxCacheSizeInBytes * HYSTERESIS_FACTOR);
	        if ((mTotalSize + neededSpace) < targetSize) {
	            return;
	        }
	
			listFiles(new Process<File>() {
				@Override
				public void perform(File file) {
					if ((mTotalSize + neededSpace) < targetSize)
						return;
					long length = file.length();
	                if (file.delete()) {
	                    mTotalSize -= length;
	                } else {
	                	MediaLog.d(TAG, "Could not delete cache entry for filename=" + file.getName());
	                }
				}
			});
	    }
	    
		@Override
		public synchronized void clear() {
			listFiles(new Process<File>() {
				@Override
				public void perform(File file) {
					file.delete();
				}
			});
			mTotalSize = 0;
		}
		
		public final File getFileForKey(String key) {
			return new File(mRootDirectory, getFilenameForKey(key));
		}
		
		private String getFilenameForKey(String key) {
			// A null key throws here. Each half of the key is hashed, and the two decimal hashes
			// are joined with minus signs dropped. For example, "abcd" gives 3105 and 3169, so the
			// file is named "31053169".
			final int KEY_LEN = key.length() / 2;
			String headKey = String.valueOf(key.substring(0, KEY_LEN).hashCode());
			String tailKey = String.valueOf(key.substring(KEY_LEN).hashCode());
			String normalizedKey = (headKey + tailKey).replaceAll("-", "");
			return normalizedKey;
		}
		
		@Override
		public final byte[]  get(String key) {
			File file = getFileForKey(key);
			if (file.isFile() && file.exists()){
				byte[] buff = new byte[(int) file.length()];
				FileInputStream fis = null;
				int len = 0;
				try {
					fis = new FileInputStream(file);
					len = fis.read(buff);
				} catch (IOException e) {
					MediaLog.printStack(e);
				}
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					MediaLog.printStack(e);
				}
				// Returns null for an empty file or when the read failed. Only one read is made,
				// into a buffer sized to the file.
				return len == 0 ? null : buff;
			}
			return null;
		}
		
		@Override
		public final boolean exists(String key) {
			File file = getFileForKey(key);
			if (file.isFile() && file.exists())
				return true;
			return false;
		}
	}
}
