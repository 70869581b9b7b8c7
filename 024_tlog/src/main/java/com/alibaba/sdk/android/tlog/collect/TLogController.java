/*
 * Decides whether a log line of a given level and tag is recorded, and encrypts output bytes,
 * through one shared LogInterceptor instance. init reads the saved switch, global level,
 * per-module levels and auto-close end time from the default SharedPreferences. On first run or
 * after an app version change, it ignores the saved switch, level and module settings. shouldLog
 * checks the switch first, then per-module levels if any exist, otherwise the global level. Past
 * the end time, it drops back to error-only logging and writes that back to preferences. process
 * and the expiry branches of shouldLog use the context stored by init.
 */
package com.alibaba.sdk.android.tlog.collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.staticdataencrypt.IStaticDataEncryptComponent;
import com.alibaba.sdk.android.tlog.util.FileUtils;

import java.util.Map;

public final class TLogController implements LogInterceptor {

	/**
	 * Created once in the static block and handed out by getInstance.
	 */
	private static TLogController instance;
	// 全局日志开关的默认值是关闭的状态
	private boolean switchOn = false;
	// 是否自动关闭日志文件开关
	private boolean autoClose = true;
	// 自动关闭开关的时间， 时间一到，强行关闭日志文件开关
	private long endTime = -1;
	/**
	 * A level passes when this level's priority is greater than or equal to the entry level's
	 * priority.
	 */
	private LogLevel globalLevel = LogLevel.E;
	/**
	 * Keys are lowercased tag prefixes. Stays null until init reads a saved module config, and
	 * becomes null again through clearModules.
	 */
	private Map<String, LogLevel> moduleLevels; // 日志业务标识与对应的日志级别

	private static final String TLOG_SWITCH = "tlog_switch"; // 日志开关key名字
	private static final String TLOG_ENDTIME = "tlog_endtime"; // 日志开关自动关闭时间key名字
	private static final String TLOG_LEVEL = "tlog_level"; // 日志级别key名字
	private static final String TLOG_MUDULE = "tlog_module"; // 日志business名字
	private static final String TLOG_VERSION = "tlog_version"; // 日志版本信息
	private Context context;
	/**
	 * True on first init, or when the saved version differs from the current app version.
	 */
	private boolean versionChanged = false;

	static {
		instance = new TLogController();
	}

	private TLogController() {
	}

	/**
	 * <p>
	 * Desc 初始化日志工具的一些参数信息，从配置文件中读取
	 * </p>
	 * 
	 * @param context
	 */
	public final void init(final Context context) {
		// 1、初始化上下文
		if (null == context) {
			throw new RuntimeException("the context can not be null!");
		}
		this.context = context;
		// 2、从sharePreference文件中将配置信息读取出来
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// 2.1、获取上次版本信息，判断是否发现了版本升级
		if (sp.contains(TLOG_VERSION)) {
			String lastVersion = sp.getString(TLOG_VERSION, null);
			String appVersion = FileUtils.getAppVersionName(context);
			// A null current version counts as a change, even if a version was saved before.
			if (appVersion != null && appVersion.equals(lastVersion)) {
				versionChanged = false;
			} else {
				versionChanged = true;
			}
		} else {
			// 如果不存在，表示第一次初始化，就要以版本更新的方式做处理
			versionChanged = true;
		}
		if (versionChanged) {
			// Saving the current version lets the next init with the same version read back the
			// stored settings.
			sp.edit().putString(TLOG_VERSION, FileUtils.getAppVersionName(context)).apply();
		}
		// 2.2、获取日志开关状态
		if (sp.contains(TLOG_SWITCH) && !versionChanged) {
			switchOn = sp.getBoolean(TLOG_SWITCH, false);
			Log.i("TLog.TLogControler", "TLogControler init --> SharePreference get tlogswitch : " + switchOn);
		} else {
			Log.v("TLog.TLogControler", "TLogControler init --> default params tlogSwitch : isOpenTLog -->"
					+ switchOn);
		}
		// 2.3、获取日志级别
		if (sp.contains(TLOG_LEVEL) && !versionChanged) {
			// The "ERROR" default applies only when the key exists but holds null.
			String tlogLevel = sp.getString(TLOG_LEVEL, "ERROR");
			Log.i("TLog.TLogControler", "TLogControler init --> SharePreference get tloglevel : " + tlogLevel);
			setLevel(tlogLevel);
		}
		// 2.4、获取日志business名字
		if (sp.contains(TLOG_MUDULE) && !versionChanged) {
			String mudules = sp.getString(TLOG_MUDULE, null);
			moduleLevels = FileUtils.parseLogLevelConfig(mudules);
			Log.i("TLog.TLogControler", "TLogControler init --> SharePreference get tlogModule : " + mudules);
		} else {
			Log.i("TLog.TLogControler", "TLogControler init --> tlogModules is default!");
		}
		// 2.5、获取日志是否自动关闭的信息
		if (autoClose) {
			if (sp.contains(TLOG_ENDTIME)) {
				// 日志自动关闭的时间
				long mendTime = sp.getLong(TLOG_ENDTIME, -1);
				Log.i("TLog.TLogControler", "TLogController init --> SharePreference get tlogEndTime : " + mendTime);
				// An end time already in the past is kept as is, and the global level is forced to
				// E. The early return skips the 24-hour cap below.
				if (mendTime <= System.currentTimeMillis()) {
					endTime = mendTime;
					globalLevel = LogLevel.E;
					return;
				}
				// An end time less than 24 hours ahead is kept. Anything further out becomes
				// "now", which expires on the next check. For example, a saved time of now plus
				// two days becomes now.
				if (mendTime < System.currentTimeMillis() + 24 * 60 * 60 * 1000) {
					endTime = mendTime;
				} else {
					endTime = System.currentTimeMillis();
				}
			} else {
				Log.i("TLog.TLogControler", "TLogController init  --> mEndTime is System.currentTimeMillis");
				// With no saved end time, auto-close expires immediately, so only E-level global
				// logging survives its first check.
				endTime = System.currentTimeMillis();
			}
		} else {
			autoClose = false;
		}
	}

	@Override
	public final boolean shouldLog(LogLevel level, String tag) {
		if (!switchOn) {
			// 日志开关未打开,直接返回
			return false;
		}
		if (null == level || TextUtils.isEmpty(tag)) {
			// 日志级别和标志为空，返回false表示不打印；
			return false;
		}
		// Module mode: E always passes. Other levels need a tag of the form prefix.rest, and only
		// the prefix is matched.
		if (null != moduleLevels && moduleLevels.size() > 0) {
			if (level == LogLevel.E) {
				return true;
			}
			// For example, the tag "Net.http" gives key "net". A tag with no dot falls through to
			// the final false of this branch.
			int index = tag.indexOf(".");
			if (index >= 0 && index < tag.length()) {
				String key = tag.substring(0, index);
				if (!TextUtils.isEmpty(key)) {
					key = key.toLowerCase();
					LogLevel mLevel = moduleLevels.get(key);
					// The module's level must have a priority at least that of the entry's level,
					// the same rule as the global level.
					if (mLevel != null && (mLevel.getPriority() >= level.getPriority())) {
						if (autoClose) {
							// 如果开启了日志文件自动关闭，则判断日志自动关闭的时间
							if (endTime >= System.currentTimeMillis()) {
								return true;
							} else {
								// On expiry, "off" is saved as the module config and the map is
								// cleared. Later calls then take the global-level path. The write
								// happens only on SDK 9 and above.
								Log.i("TLog.TLogControler", "由于mAutoClose = true 并且 mEndTime小于当前时间，从而改变日志的级别为ERROR！");
								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString(TLOG_MUDULE, "off");
								if (Build.VERSION.SDK_INT >= 9) {
									editor.apply();
								}
								moduleLevels.clear();
								return false;
							}
						} else {
							return true;
						}
					} else if (mLevel != null && (mLevel.getPriority() < level.getPriority())) {
						return false;
					}
				}
				// An empty prefix, or a prefix with no configured level, is rejected.
				return false; // 业务日志标签错误，直接返回false，不进行上传处理
			}
			return false;
		} else {
			// 使用全局的日志级别
			if (null != moduleLevels && moduleLevels.size() != 0) {
				return false;
			}
			if (globalLevel != null && (globalLevel.getPriority() >= level.getPriority())) {
				// A global level of E passes without any end-time check.
				if (globalLevel == LogLevel.E) {
					// 思路 : 如果日志的级别是等于常用最小级别的话，那么将不做任何的处理。
					return true;
				}
				if (autoClose) {
					// 如果开启了日志文件自动关闭，则判断日志自动关闭的时间
					if (endTime >= System.currentTimeMillis()) {
						return true;
					} else {
						// 更新用户配置信息
						globalLevel = LogLevel.E;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor edit = sp.edit();
						edit.putString(TLOG_LEVEL, "ERROR");
						if (Build.VERSION.SDK_INT >= 9) {
							edit.apply();
						}
						return false;
					}
				}
				// Reached only when auto-close is disabled.
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * Desc 清除之前设置的模块级别
	 * </p>
	 */
	public final void clearModules() {
		// With no module map, shouldLog falls back to the global level.
		moduleLevels = null;
	}

	public final void setLevel(String levelString) {
		globalLevel = FileUtils.parseLogLevel(levelString);
		// 根据日志级别的高低，为collectManager设置线程优先级
		if (globalLevel.getPriority() >= LogLevel.I.getPriority()) {
			// 意味着当前日志的级别高
			CollectManager.getInstance().setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		} else if (globalLevel.getPriority() <= LogLevel.W.getPriority()) {
			// 意味着当前日志的级别低
			CollectManager.getInstance().setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		}
	}

	/**
	 * <p>
	 * Desc 禁用自动关闭日志的开关
	 * </p>
	 */
	public final void disableAutoClose() {
		autoClose = false;
	}

	/**
	 * <p>
	 * Desc 打开日志的开关
	 * </p>
	 */
	public final void enableSwitch() {
		switchOn = true;
	}

	public static TLogController getInstance() {
		return instance;
	}

	@Override
	public final byte[] process(byte[] input) {
		try {
			// Returns the encrypted bytes, or null when the input is null, any component is
			// missing, the result is null, or an exception is thrown (which is logged).
			SecurityGuardManager smgr = SecurityGuardManager.getInstance(context);
			if (smgr != null) {
				IStaticDataEncryptComponent sdec = smgr.getStaticDataEncryptComp();
				if (sdec != null) {
					if (input != null) {
						byte[] output = sdec.staticBinarySafeEncryptNoB64(3, TlogConfig.getDeviceId(), input,
								ConfigManager.POSTFIX_OF_SECURITY_JPG);
						if (output != null) {
							return output;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("baichuan", "encrypt error", e);
		}
		return null;
	}

}
