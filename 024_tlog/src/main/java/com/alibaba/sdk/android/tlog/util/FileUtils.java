/*
 * Finds, names, prunes and sizes the log files kept in TlogConfig.getLogDir, and parses log-level
 * settings. A file is named prefix_yyyyMMdd.tlog, where the prefix is an app name, the upper-cased
 * suffix of a child process, or TlogFormat.APP_NAME. parseDateFromName reads the date part back,
 * which findLogFiles uses to pick the newest file of a prefix. Free space on the data partition,
 * from getAvailableSpaceMb, sets both how many files deleteOldFiles keeps and the size
 * getMaxFileSize returns. The only state changed is TlogFormat.APP_NAME, through saveExtraName.
 */
package com.alibaba.sdk.android.tlog.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.tlog.collect.LogLevel;
import com.alibaba.sdk.android.tlog.collect.TlogConfig;
import com.alibaba.sdk.android.tlog.collect.TlogFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileUtils {
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * Returns the newest file whose name equals or starts with str as a one-element list. It gives
	 * null when str is empty, the log directory is unset or missing, or holds no files, and an
	 * empty list when nothing matches.
	 */
	public static List<String> findLogFiles(String str) {
		List<String> fileList = null;
		
		if (TextUtils.isEmpty(str)) {
			return fileList;
		}
		
		if (TlogConfig.getLogDir() == null) {
			return fileList;
		}
		
		String path = TlogConfig.getLogDir();
		File tlogDir = new File(path);
		if (tlogDir.exists()) {
			
			File[] files = tlogDir.listFiles();
			if (files == null || files.length == 0) {
				return fileList;
			}
			
			fileList = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				
				String name = files[i].getName();
				// An exact name match has no date part, so it goes first and the dated files are
				// ordered after it; the newest dated file ends up last.
				if (name.equals(str)) {
					fileList.add(0, files[i].getAbsolutePath());
				} else if (name.startsWith(str)) {
					String date = parseDateFromName(name);
					// A dated name goes before the first listed file whose date is the same or
					// later, or at the end; listed files without a date are passed over. Dates
					// compare as strings, which follows calendar order for yyyyMMdd.
					if (date != null && fileList.size() > 0) {
						int size = fileList.size();
						for (int j = 0; j < size; j++) {
							File file = new File(fileList.get(j));
							String fileDate = parseDateFromName(file.getName());
							if (null != fileDate) {
								
								if (date.compareTo(fileDate) <= 0) {
									fileList.add(j, files[i].getAbsolutePath());
									break;
								} else {
									if (j == size - 1) {
										fileList.add(files[i].getAbsolutePath());
										break;
									}
								}
							} else if (j == size - 1) {
								fileList.add(files[i].getAbsolutePath());
								break;
							}
						}
					} else {
						fileList.add(files[i].getAbsolutePath());
					}
				}
			}
		}
		
		// Keeps only the last entry, e.g. three matches leave the newest dated one.
		if (null != fileList && fileList.size() > 1) {
			int num = fileList.size() - 1;
			for (int i = 0; i < num; i++) {
				fileList.remove(0);
			}
		}
		
		return fileList;
	}
	
	/**
	 * Splits on "_": three parts give the middle one ("A_b_c" gives "b"), two parts give the
	 * second up to its first dot ("NET_x.tlog" gives "x"), and any other count, or two parts with
	 * no dot, gives null.
	 */
	private static String parseDateFromName(String fileName) {
		String[] strNames = fileName.split("_");
		String strDate = null;
		
		if (strNames != null && strNames.length == 3) {
			strDate = strNames[1];
		} else if (strNames != null && strNames.length == 2) {
			String str = strNames[1];
			int index = str.indexOf(".");
			
			if (index == -1) {
				return null;
			}
			
			strDate = str.substring(0, index);
		}
		
		return strDate;
	}
	
	/**
	 * Keeps at most maxNum files starting with name and deletes the rest. The count comes from
	 * free space: no context keeps 1, up to 100 MB keeps 0, up to 500 MB 3, up to 1000 MB 5, and
	 * more keeps 7.
	 */
	public static void deleteOldFiles(String name) {
		if (TextUtils.isEmpty(name)) {
			name = TlogFormat.APP_NAME;
		}
		
		String path = TlogConfig.getLogDir();
		int maxNum = 7;
		Context c = TlogConfig.getContext();
		if (c == null) {
			maxNum = 1;
		} else {
			long spaceMb = getAvailableSpaceMb(c);
			if (spaceMb <= 100L) {
				maxNum = 0;
			} else if (spaceMb > 100L && spaceMb <= 500L) {
				maxNum = 3;
			} else if (spaceMb > 500L && spaceMb <= 1000L) {
				maxNum = 5;
			} else {
				maxNum = 7;
			}
		}
		
		if (maxNum < 0) {
			return;
		}
		
		if (!TextUtils.isEmpty(path)) {
			File dir = new File(path);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				// Nothing happens unless the directory, counting all its files, holds more than
				// maxNum.
				if (files != null && files.length > maxNum) {
					int nameSize;
					// tmp is kept in descending name order, so for one prefix the latest date
					// comes first.
					List<File> tmp = new ArrayList<File>();
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						String nameTmp = f.getName();
						if (nameTmp.startsWith(name)) {
							if (tmp.size() == 0) {
								tmp.add(f);
								continue;
							}
							
							nameSize = tmp.size();
							for (int j = 0; j < nameSize; j++) {
								File fileTmp = tmp.get(j);
								String strFileName = fileTmp.getName();
								if (nameTmp.compareTo(strFileName) > 0) {
									tmp.add(j, f);
									break;
								}
								
								if (j == nameSize - 1) {
									tmp.add(f);
									break;
								}
							}
						}
					}
					
					// Deletes from the end, the smallest names; with 300 MB free maxNum is 3, so
					// of five matching files the two oldest go.
					if (tmp.size() > maxNum) {
						while (tmp.size() > maxNum) {
							Log.i("CHECK_FILE", "the delete file name is : " + tmp.get(tmp.size() - 1).getName());
							tmp.get(tmp.size() - 1).delete();
							tmp.remove(tmp.size() - 1);
						}
					}
				}
			}
		}
	}
	
	/**
	 * E.g. appName "PUSH" gives "PUSH_" plus today as yyyyMMdd plus ".tlog"; an empty name uses
	 * TlogFormat.APP_NAME.
	 */
	private static String buildFileName(String appName) {
		StringBuilder builder = new StringBuilder();
		
		if (TextUtils.isEmpty(appName)) {
			builder.append(TlogFormat.APP_NAME);
		} else {
			builder.append(appName);
		}
		
		builder.append("_");
		builder.append(getCurrentDate());
		
		builder.append(".tlog");
		return builder.toString();
	}
	
	/**
	 * Formats the current time as yyyyMMdd in the default time zone, with a new SimpleDateFormat
	 * on each call.
	 */
	private static String getCurrentDate() {
		try {
			long current = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			String strDate = null;
			
			try {
				strDate = format.format(new Date(current));
			} catch (NumberFormatException e) {
			}
			
			return strDate;
		} catch (Exception e) {
			return "2015-01-01";
		}
	}
	
	/**
	 * Finds this process in the running-process list by pid; null when context is null, nothing
	 * matches, or any call throws.
	 */
	private static String getCurrentProcessName(Context context) {
		if (context == null) {
			return null;
		}
		
		try {
			int pid = android.os.Process.myPid();
			
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null) {
				return null;
			}
			
			List<RunningAppProcessInfo> pInfoList = activityManager.getRunningAppProcesses();
			if (pInfoList == null || pInfoList.size() == 0) {
				return null;
			}
			
			for (RunningAppProcessInfo appProcess : pInfoList) {
				if (appProcess.pid == pid) {
					return appProcess.processName;
				}
			}
			
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Builds logDir/fileName for today's file; null without a context or log directory.
	 */
	public static String getLogFilePath(Context context, String appName) {
		
		if (context == null) {
			return null;
		}
		
		String logDir = TlogConfig.getLogDir();
		String fileName = null;
		
		if (TextUtils.isEmpty(appName)) {
			String packageName = context.getPackageName();
			Log.i("TLogUtils", "packageName : " + packageName);
			String currentName = getCurrentProcessName(context);
			// Child processes get their upper-cased process suffix as file name prefix
			String name = "";
			if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(currentName) && !packageName.equals(currentName)
					&& currentName.length() > packageName.length()) {
				// E.g. package "com.x" and process "com.x:push" give "push", then "PUSH".
				name = currentName.substring(packageName.length() + 1);
				if (!TextUtils.isEmpty(name)) {
					name = name.toUpperCase();
				}
			}
			fileName = buildFileName(name);
		} else {
			fileName = buildFileName(appName);
		}
		
		if (logDir == null || fileName == null) {
			return null;
		}
		
		return logDir + File.separator + fileName;
	}
	
	/**
	 * Cuts at the first "_"; a string without one makes substring throw, and null is returned.
	 */
	public static String getNamePrefix(String filePath) {
		try {
			if (TextUtils.isEmpty(filePath)) {
				return null;
			}
			
			return filePath.substring(0, filePath.indexOf("_"));
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Keeps the name prefix of the file being written as the default name, which later files and
	 * deleteOldFiles without a name use.
	 */
	public static void saveExtraName(String name) {
		if (!TextUtils.isEmpty(name)) {
			TlogFormat.APP_NAME = name;
		}
	}
	
	/**
	 * The absolute path of an existing file, or null when path names none. An empty path stands
	 * for today's log file, the one the log writer uses.
	 */
	public static String resolvePath(String path) {
		if (TextUtils.isEmpty(path)) {
			path = getLogFilePath(TlogConfig.getContext(), null);
		}
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		return new File(path).getAbsolutePath();
	}
	
	/**
	 * Free bytes on the data partition in whole MiB, e.g. 4096-byte blocks times 256000 free
	 * blocks is 1048576000 bytes, or 1000.
	 */
	private static long getAvailableSpaceMb(Context context) {
		if (context == null) {
			return -1L;
		}
		
		File dataDir = Environment.getDataDirectory();
		StatFs stat = new StatFs(dataDir.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long spaceMb = (blockSize * availableBlocks) / (1024L * 1024L);
		
		return spaceMb;
	}
	
	/**
	 * Same tiers as deleteOldFiles: up to 100 MB free returns -1, up to 500 MB 2 MiB, up to 1000
	 * MB 4 MiB, above that 5 MiB; no context gives 2 MiB.
	 */
	public static long getMaxFileSize(Context context) {
		if (context == null) {
			return 2 * 1024 * 1024L;
		}
		
		long spaceMb = getAvailableSpaceMb(context);
		
		if (spaceMb <= 100L) {
			return -1L;
		} else if (spaceMb > 100L && spaceMb <= 500L) {
			return 2 * 1024 * 1024L;
		} else if (spaceMb > 500L && spaceMb <= 1000L) {
			return 4 * 1024 * 1024L;
		} else {
			return 5 * 1024 * 1024L;
		}
	}
	
	/**
	 * Null when the package is not found or anything throws, including with a null context.
	 */
	public static String getAppVersionName(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			String versionName;
			try {
				versionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
				return versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Parses comma-separated module@level pairs into a map keyed by lower-case module:
	 * "Net@debug,db" maps net to D and db to E, since a bare module means E. Pieces with more than
	 * one "@" are skipped, and empty input or "off" in any case gives null.
	 */
	public static Map<String, LogLevel> parseLogLevelConfig(String levels) {
		if (TextUtils.isEmpty(levels)) {
			return null;
		}
		
		if (levels.equalsIgnoreCase("off")) {
			return null;
		}
		
		Map<String, LogLevel> map = null;
		String[] levelAndModule = levels.split(",");
		
		if (levelAndModule != null) {
			map = new HashMap<String, LogLevel>();
			for (String str : levelAndModule) {
				String[] temp = str.split("@");
				
				if (temp != null && temp.length > 0) {
					if (temp.length == 1) {
						map.put(temp[0].toLowerCase(), LogLevel.E);
					} else if (temp.length == 2) {
						map.put(temp[0].toLowerCase(), FileUtils.parseLogLevel(temp[1]));
					}
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Case-insensitive match on ERROR, WARN, INFO, DEBUG and VERBOSE; anything else, null
	 * included, gives LogLevel.L.
	 */
	public static LogLevel parseLogLevel(String levelConfig) {
		LogLevel level = LogLevel.L;
		
		if ("ERROR".equalsIgnoreCase(levelConfig)) {
			level = LogLevel.E;
		} else if ("WARN".equalsIgnoreCase(levelConfig)) {
			level = LogLevel.W;
		} else if ("INFO".equalsIgnoreCase(levelConfig)) {
			level = LogLevel.I;
		} else if ("DEBUG".equalsIgnoreCase(levelConfig)) {
			level = LogLevel.D;
		} else if ("VerBose".equalsIgnoreCase(levelConfig)) {
			level = LogLevel.V;
		}
		
		return level;
	}
	
	/**
	 * Hour 24 rolls the lenient Calendar over to 00:00 of the next day in the default time zone.
	 */
	public static long getNextMidnightMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Deletes only direct children; false when dir is not a directory or any delete fails, which
	 * includes non-empty subdirectories.
	 */
	public static boolean deleteFilesIn(File dir) {
		if (!dir.isDirectory()) {
			return false;
		}
		
		boolean ret = true;
		File[] files = dir.listFiles();
		for (File f : files) {
			ret &= f.delete();
		}
		
		return ret;
	}
}
