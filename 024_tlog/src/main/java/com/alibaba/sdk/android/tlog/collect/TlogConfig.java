/*
 * Static configuration shared by the logging code. init captures the application context, the
 * debuggable flag and a log directory under the external files dir, and registers a connectivity
 * receiver. The other members are plain setters and getters, except getDeviceId and getMaxLogSize,
 * which fill their values lazily. On a change to a connected WiFi network, NetworkChangeReceiver
 * reads the pending upload file list and task parameters from the default SharedPreferences and
 * starts an UploadRecordStore upload. When WiFi is not connected, it cancels any upload.
 */
package com.alibaba.sdk.android.tlog.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.tlog.file.UploadRecordStore;
import com.alibaba.sdk.android.tlog.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class TlogConfig {
  private static Context appContext;
  /**
   * Null when external storage is unavailable, in which case getLogDir returns null.
   */
  private static String logDirRoot;
  private static String logDirName;
  private static boolean debuggable = false;
  private static String deviceId;
  private static LogInterceptor callback;
  private static Tagged deviceInfoProvider;
  private static BroadcastReceiver networkReceiver;
  private static String appKey;
  /**
   * A negative value means unset. getMaxLogSize then fills it from
   * FileUtils.getNextMidnightMillis.
   */
  private static long maxLogSize = -1;
  private static AppKeyProvider appKeyProvider;
  private static String namespace;
  private static TlogSetup setup;

  public static void init(Context mContext, String logDir, String appName) {
    if (mContext != null) {
      try {
        appContext = mContext.getApplicationContext();
        debuggable = checkDebuggable(appContext);
        // Without an external files dir, the directory name, app name and receiver are all left
        // unset.
        if (appContext.getExternalFilesDir(null) == null) {
          logDirRoot = null;
        } else {
          // 日志文件根目录
          logDirRoot = appContext.getExternalFilesDir(null).getAbsolutePath();
          // For example, a root of "/x/files" with an empty logDir gives the log dir
          // "/x/files/logs".
          if (TextUtils.isEmpty(logDir)) {
            logDirName = "logs";
          } else {
            logDirName = logDir;
          }
          if (!TextUtils.isEmpty(appName)) {
            TlogFormat.APP_NAME = appName;
          }
          // register the network change receiver
          networkReceiver = new NetworkChangeReceiver();
          IntentFilter mNetworkStateFilter = new IntentFilter();
          mNetworkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
          // The receiver is registered on the application context, so it is not tied to the
          // caller's lifecycle.
          appContext.registerReceiver(networkReceiver, mNetworkStateFilter);
        }
      } catch (NullPointerException e) {
        // A null along the way leaves logging without a directory instead of failing init.
        logDirRoot = null;
      }
    }
  }

  private static boolean checkDebuggable(Context context) {
    try {
      // Any failure reading the application info counts as not debuggable.
      return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isDebugMode() {
    return debuggable;
  }

  public static void setCallback(LogInterceptor c) {
    callback = c;
  }

  public static LogInterceptor getCallback() {
    return callback;
  }

  public static Context getContext() {
    return appContext;
  }

  public static String getLogDir() {
    if (logDirRoot != null) return logDirRoot + File.separator + logDirName;
    return null;
  }

  public static String getDeviceId() {
    try {
      // The first provider result is cached, even an empty one. Without a provider, "" is returned
      // uncached, so a provider set later is still used. Any throwable also yields "".
      if (deviceId != null) return deviceId;
      if (deviceInfoProvider == null) return "";
      return deviceId = deviceInfoProvider.getName();
    } catch (Throwable e) {
    }
    return "";
  }

  public static void setDeviceInfoProvider(Tagged provider) {
    deviceInfoProvider = provider;
  }

  public static void setAppKey(String appKey) {
    TlogConfig.appKey = appKey;
  }

  public static void setAppKeyProvider(AppKeyProvider provider) {
    appKeyProvider = provider;
  }

  /** The topic in each log file's header: the app key, when a provider gives one. */
  public static String getTopic() {
    // Reads only the provider. The value given to setAppKey is not used here.
    return appKeyProvider == null ? null : appKeyProvider.getAppKey();
  }

  public static void setNamespace(String name) {
    namespace = name;
  }

  public static void setSetup(TlogSetup tlogSetup) {
    setup = tlogSetup;
  }

  public static long getMaxLogSize() {
    if (maxLogSize < 0) {
      maxLogSize = FileUtils.getNextMidnightMillis();
    }
    return maxLogSize;
  }

  public static void setMaxLogSize(long maxLogSize) {
    TlogConfig.maxLogSize = maxLogSize;
  }

  static final class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      try {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = null;
        // Only the WiFi network's state decides between uploading and cancelling.
        if (null != cm) mNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mNetworkInfo != null && mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) { // 判断当前wifi是否链接成功
          // 如果是wifi切换的链接，则执行自动上传
          NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
          NetworkInfo currInfo = cm.getActiveNetworkInfo();
          // Uploads only when the active network's type differs from the broadcast network's type.
          if (currInfo != null && null != netInfo && currInfo.getType() != netInfo.getType()) {
            // 2、从sharePreference文件中将配置信息读取出来
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sp.contains("tlog_upload_files")) {
              return;
            }
            Set<String> set;
            // From SDK 11 the list is a string set. Below that, it is one '|'-separated string, so
            // "a.log||b.log" gives {"a.log", "b.log"} with empty pieces dropped.
            if (Build.VERSION.SDK_INT >= 11) {
              set = sp.getStringSet("tlog_upload_files", null);
            } else {
              String uploadStr = sp.getString("tlog_upload_files", "");
              if (null == uploadStr || uploadStr.length() == 0) {
                set = null;
              } else {
                String[] strs = uploadStr.split("\\|");
                set = new HashSet<String>();
                for (String filePath : strs) {
                  if (null != filePath && filePath.length() != 0) {
                    set.add(filePath);
                  }
                }
              }
            }
            if (null == set || set.size() == 0) {
              // 表示没有可上传的日志文件，直接返回;
              return;
            }
            UploadRecordStore mUploadStore = UploadRecordStore.getInstance(context);
            // A running upload is not restarted or merged with this list.
            if (mUploadStore.isUploading()) {
              // 表示当前正在上传
              Log.i("TLog.TLogInitializer", "There is upload task doing now !");
              return;
            }
            Iterator<String> it = set.iterator();
            List<String> uploadFiles = new ArrayList<String>();
            while (it.hasNext()) {
              uploadFiles.add(it.next());
            }
            // 批量上传这些日志文件
            mUploadStore.setUploadFiles(uploadFiles);
            // Any of these parameters may be null when the key was never saved.
            Map<String, String> records = new HashMap<String, String>();
            String userId = sp.getString("userId", null);
            String serviceId = sp.getString("serviceId", null);
            String serialNumber = sp.getString("serialNumber", null);
            String taskId = sp.getString("taskId", null);
            JSONObject extData = null;
            if (sp.contains("tlog_upload_extdata")) {
              String uploadStr = sp.getString("tlog_upload_extdata", null);
              if (null != uploadStr) {
                // Malformed JSON throws into the outer catch, so no upload starts.
                extData = new JSONObject(uploadStr);
              }
            }
            // "service" is the upload type when none was saved.
            String uploadType = sp.getString("tlog_upload_type", "service");
            records.put("userId", userId);
            records.put("serviceId", serviceId);
            records.put("serialNumber", serialNumber);
            records.put("taskId", taskId);
            mUploadStore.setParams(records);
            mUploadStore.setExtData(extData);
            mUploadStore.setUploadType(uploadType);
            mUploadStore.upload();// 执行上传任务
            Log.i("TLog.TLogInitializer", "upload the log files!");
          }
        } else {
          // Covers both WiFi being absent and WiFi being disconnected.
          Log.i("TLog.TLogInitializer", "The network is not WiFi and cancel the upload Task!");
          UploadRecordStore.getInstance(context).cancelUpload();
          return;
        }
      } catch (Throwable t) {
      }

    }

  }
}
