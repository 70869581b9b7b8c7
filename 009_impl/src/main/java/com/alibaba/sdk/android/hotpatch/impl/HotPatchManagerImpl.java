/*
 * Manages hot patches: it keeps a record of downloaded patch groups in a private SharedPreferences
 * store, loads them through PatchMain after checking each package, and works through update
 * responses one patch at a time. init must run first, because every other method reads the
 * context, preferences and appContext it sets. init also wipes stored state when the SDK version
 * changes, cleans stale files and arms a one-shot wake-up alarm. onHotPatchUpdateResponse fills
 * pendingPatches, and advanceQueue moves the next entry into currentPatch, which
 * processCurrentPatch either refreshes in place or downloads. The download callbacks load the
 * file, persist it and advance again; once the queue is empty the alarm stops and the query
 * listener is told.
 */
package com.alibaba.sdk.android.hotpatch.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.hotpatch.HotPatchDownloadListener;
import com.alibaba.sdk.android.hotpatch.HotPatchInitializationHandler;
import com.alibaba.sdk.android.hotpatch.HotPatchManager;
import com.alibaba.sdk.android.hotpatch.HotPatchResultCode;
import com.alibaba.sdk.android.hotpatch.util.HotPatchUtils;
import com.alibaba.sdk.android.initialization.InitializationHandler;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.trace.ActionTraceLogger;
import com.alibaba.sdk.android.trace.TraceLoggerManager;
import com.alibaba.sdk.android.ut.UserTrackerService;
import com.taobao.android.dexposed.XposedBridge;
import com.taobao.hotpatch.patch.PatchMain;
import com.taobao.hotpatch.patch.PatchResult;
import com.taobao.update.DefaultDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached through INSTANCE. Most public entry points are synchronized on the instance,
 * and the tasks started by the download callbacks take the same lock before they touch
 * pendingPatches, currentPatch or patchSkipped.
 */
public class HotPatchManagerImpl implements HotPatchManager {

    /**
     * Preference key for the alarm delay in seconds; startAlarm reads it as an int and falls back
     * to 120 when it is absent.
     */
    public static final String ALARM_DELAY_SECOND = "alarm_delay_seconds"; // 轮询周期
    /**
     * Stored and read as a string; armAlarm starts the alarm only when the stored value equals
     * "false" exactly.
     */
    public static final String DISABLE_ALARM = "disable_alarm";
    /**
     * Read once in init into hotPatchDisabled; when it is true, init, armAlarm and apply all
     * return early.
     */
    public static final String DISABLE_HOTPATCH = "disable_hotpatch";
    public static final HotPatchManagerImpl INSTANCE = new HotPatchManagerImpl();
    /**
     * Static flag that keeps startAlarm from scheduling twice; stopAlarm or a failed scheduling
     * attempt clears it.
     */
    private static final AtomicBoolean alarmRunning = new AtomicBoolean(false);
    public AppContext appContext;
    private Context context;

    private HotPatchManager.QueryListener queryListener;

    /**
     * Passed as is to every PatchMain.load call; no method in this class puts entries into it.
     */
    private HashMap<String, Object> loadParams = new HashMap<String, Object>();

    private SharedPreferences prefs;

    private String sdkVersion;
    private boolean hotPatchDisabled = false;

    /**
     * Groups loaded in this process, keyed by group name. Insertion order is kept, so
     * getInstalledPatchList reports groups in the order they were first loaded; replacing a group
     * keeps its position.
     */
    private Map<String, HotPatchInfo> installedPatches = new LinkedHashMap<String, HotPatchInfo>();
    /**
     * FIFO of patches from the latest update response; each new response clears it before
     * refilling it.
     */
    private Queue<HotPatchInfo> pendingPatches = new LinkedList<HotPatchInfo>();
    /**
     * Entry currently being refreshed or downloaded. The download callbacks act on this field, not
     * on the names they are given, and it is null once the queue is empty.
     */
    private HotPatchInfo currentPatch;
    /**
     * Marks that the current patch has already used its one retry. A first download error or
     * invalid package sets it and starts the download again; with it set, the queue moves on
     * instead. advanceQueue resets it.
     */
    private boolean patchSkipped = false;

    private HotPatchManagerImpl() {
        // Captured once; init compares it with the stored "sdk_version" to detect an SDK upgrade.
        sdkVersion = AlibabaSDK.getVersion().toString();
    }

    /**
     * One patch group record. It is filled either from an update response (packageUrl and size
     * set) or from the per-group preference keys "<name>.apkLocalPath", ".version", ".md5", ".pri"
     * and ".useSupport" (apkLocalPath set).
     */
    static class HotPatchInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        public String apkLocalPath;
        public String md5;
        public String name;
        public String packageUrl;
        public String pri;
        public int size;
        public boolean useSupport = true;
        public String version;

        public JSONObject toJSONObject() {
            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Used in the log lines of apply when a patch is skipped or fails.
            sb.append("PatchGroupInfo [name=").append(name).append(", packageUrl=").append(packageUrl).append(", version=").append(version).append(", size=").append(size).append(", pri=")
                    .append(pri).append(", md5=").append(md5).append(", useSupport=").append(useSupport).append(", apkLocalPath=").append(apkLocalPath).append("]");
            return sb.toString();
        }
    }

    /**
     * expireIn is an absolute time in epoch milliseconds, written by onHotPatchUpdateResponse as
     * now plus the server interval. For example, a response handled at 1,000,000 ms carrying
     * 3,600,000 stores 4,600,000, and this returns true once the clock passes that value. It also
     * returns true before init and when no expiry was ever stored.
     */
    public boolean isHotPatchQueryRequired() {
        if (prefs == null) {
            return true;
        }
        long expireIn = prefs.getLong("expireIn", -1);
        if (expireIn == -1) {
            return true;
        }
        if (System.currentTimeMillis() > expireIn) {
            return true;
        }
        return false;
    }

    /**
     * Writes each entry according to its runtime type; a null value removes the key, and values of
     * any other type are skipped without notice. Does nothing before init, and any exception is
     * swallowed.
     */
    public synchronized void saveProperties(final Map<String, Object> properties) {
        if (prefs == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (null == value) {
                    editor.remove(key);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                }
            }
            // commit writes synchronously, so armAlarm below reads the values just saved.
            editor.commit();
            if (properties.containsKey(DISABLE_ALARM) || properties.containsKey(ALARM_DELAY_SECOND)) {
                // the alarm set from the values stored before follows the saved ones
                stopAlarm();
                armAlarm();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void setHotPatchQueryListener(HotPatchManager.QueryListener listener) {
        this.queryListener = listener;
    }

    @Override
    public void startAlarm() {
        // compareAndSet lets only one caller through until the flag is cleared again, even when
        // calls race.
        if (!alarmRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            // stopAlarm builds the same action, package, request code 0 and flags, so its
            // PendingIntent matches this one and its cancel removes this alarm.
            Intent intent = new Intent("com.alibaba.sdk.android.hotpatch.action.HOT_PATCH");
            intent.setPackage(this.context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first drops any alarm still pending for this same PendingIntent before
            // the new time is set.
            manager.cancel(pendingIntent);
            // With the default of 120 seconds the alarm fires 120 × 1000 = 120,000 ms after now.
            int seconds = this.prefs.getInt(ALARM_DELAY_SECOND, 2 * 60);
            // RTC_WAKEUP wakes the device, and set fires only once; a later alarm needs another
            // startAlarm after the flag has been cleared.
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pendingIntent);
        } catch (Exception e) {
            // Clearing the flag on failure lets a later call try again.
            alarmRunning.set(false);
        }
    }

    @Override
    public void stopAlarm() {
        // Returns without cancelling when this process has not marked an alarm as running.
        if (!alarmRunning.get()) {
            return;
        }
        try {
            Intent intent = new Intent("com.alibaba.sdk.android.hotpatch.action.HOT_PATCH");
            intent.setPackage(this.context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(pendingIntent);
            // The flag is cleared only after cancel succeeds; if an exception is thrown it stays
            // set, and startAlarm keeps refusing to schedule.
            alarmRunning.set(false);
        } catch (Exception e) {
        }

    }

    @Override
    public synchronized void init(final AppContext appContext) {
        // Every other method uses context, appContext or prefs, so this must run before them.
        this.context = appContext.getAndroidContext();
        this.appContext = appContext;
        this.prefs = context.getSharedPreferences("onesdk_hotpatch", Context.MODE_PRIVATE);
        // When disabled, init returns before registering the handler, cleaning up or arming the
        // alarm, and apply later does nothing.
        hotPatchDisabled = prefs.getBoolean(DISABLE_HOTPATCH, false);
        if (hotPatchDisabled) {
            return;
        }
        appContext.registerService(new Class<?>[] { InitializationHandler.class }, new HotPatchInitializationHandler(true), null);
        try {
            String sdkVersion = prefs.getString("sdk_version", "");
            // hot_patch_list holds the stored group names joined by "|".
            if (!sdkVersion.equals(this.sdkVersion)) {// 如果版本升级了，清理一下文件
                String savedPatchList = prefs.getString("hot_patch_list", "");
                if (!TextUtils.isEmpty(savedPatchList)) {
                    // The regex "[|]" treats the bar literally; "a|b" splits into ["a", "b"].
                    String[] savedPatchInfos = savedPatchList.split("[|]");
                    final List<String> paths = new ArrayList<String>(savedPatchInfos.length);
                    for (String patchInfo : savedPatchInfos) {
                        String localPath = this.prefs.getString(patchInfo + ".apkLocalPath", "");
                        if (!TextUtils.isEmpty(localPath)) {
                            paths.add(localPath);
                        }
                    }
                    // The task is called with run(), not handed off, so the files are deleted on
                    // the calling thread before editor.clear() below wipes the paths that point to
                    // them.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                for (String path : paths) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            } catch (Throwable e) {
                            }
                        }
                    };
                    runnable.run();
                }

                // Only these three values and the new SDK version survive the clear below;
                // everything else is read here before it is lost.
                String flag = prefs.getString(DISABLE_ALARM, "false");
                long expireIn = prefs.getLong("expireIn", -1);
                String certVersion = prefs.getString("certVersion", "");
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing drops hot_patch_list and every per-group key, so after an upgrade apply
                // finds no patches until new ones are downloaded.
                editor.clear();
                editor.putString("sdk_version", this.sdkVersion);
                if (expireIn != -1) {
                    editor.putLong("expireIn", expireIn);
                }
                if (!TextUtils.isEmpty(certVersion)) {
                    editor.putString("certVersion", certVersion);
                }
                editor.putString(DISABLE_ALARM, flag);
                editor.commit();
            }
            // 清理一下文件
            cleanOldFiles();
        } catch (Exception e) {
        }

        // Runs even if the cleanup above threw, since the exception is caught first.
        armAlarm();
    }

    /**
     * Starts the alarm only when hot patching is enabled, HotPatchUtils.isAlarmSuppressed returns
     * false and the stored DISABLE_ALARM string is "false".
     */
    private void armAlarm() {
        if (!hotPatchDisabled && !HotPatchUtils.isAlarmSuppressed(this.context)) {
            if (prefs.getString(DISABLE_ALARM, "false").equals("false")) {
                startAlarm();
            }
        }
    }

    /**
     * Built from the in-memory installedPatches rather than the preferences, so the list stays
     * empty until apply or a finished download loads something. Shape: optional certVersion plus
     * installedPatchList of {group, version, priority, useSupport}. Exceptions are swallowed and
     * the object built so far is returned.
     */
    public synchronized JSONObject getInstalledPatchList() {
        JSONObject result = new JSONObject();
        try {
            String certVersion = prefs.getString("certVersion", "");
            if (!TextUtils.isEmpty(certVersion)) {
                result.put("certVersion", certVersion);
            }
            JSONArray array = new JSONArray();
            result.put("installedPatchList", array);
            Collection<HotPatchInfo> patchInfos = installedPatches.values();
            for (HotPatchInfo patchInfo : patchInfos) {
                JSONObject patchJSON = new JSONObject();
                patchJSON.put("group", patchInfo.name);
                patchJSON.put("version", patchInfo.version);
                patchJSON.put("priority", patchInfo.pri);
                // Sent as the string "true" or "false", not as a JSON boolean.
                patchJSON.put("useSupport", String.valueOf(patchInfo.useSupport));
                array.put(patchJSON);
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public synchronized void apply(String pri) {
        // Neither a disabled SDK nor an unsupported device loads anything, and neither touches
        // installedPatches.
        if (hotPatchDisabled) {
            return;
        }
        if (!HotPatchUtils.isDeviceSupported(context)) {
            Log.d("hotpatch", "device is not support");
            return;
        }
        List<HotPatchInfo> patchInfos = null;
        // Rebuilds records only for stored groups whose ".pri" equals pri. With "g1|g2" stored
        // under priorities "1" and "2", apply("1") handles only g1.
        String savedPatchList = prefs.getString("hot_patch_list", "");
        if (TextUtils.isEmpty(savedPatchList)) {
            patchInfos = Collections.emptyList();
        } else {
            String[] savedPatchInfos = savedPatchList.split("[|]");
            List<HotPatchInfo> infos = new ArrayList<HotPatchInfo>(savedPatchInfos.length);
            for (String patchInfo : savedPatchInfos) {
                if (pri.equals(prefs.getString(patchInfo + ".pri", ""))) {
                    HotPatchInfo detail = new HotPatchInfo();
                    detail.name = patchInfo;
                    detail.apkLocalPath = prefs.getString(patchInfo + ".apkLocalPath", "");
                    detail.version = prefs.getString(patchInfo + ".version", "");
                    detail.md5 = prefs.getString(patchInfo + ".md5", "");
                    detail.pri = prefs.getString(patchInfo + ".pri", "");
                    detail.useSupport = prefs.getBoolean(patchInfo + ".useSupport", true);
                    infos.add(detail);
                }
            }
            patchInfos = infos;
        }

        for (HotPatchInfo info : patchInfos) {
            try {
                // useSupport true means load the package; false means remove the group's hooks.
                // Either way the record is then put into installedPatches.
                if (info.useSupport) {
                    if (!pri.equals(info.pri)) {
                        continue;
                    }
                    // 检查是否已安装过
                    String name = info.name;
                    String version = info.version;
                    HotPatchInfo installedDetail = installedPatches.get(name);
                    // A group already loaded at the same version is skipped; a different version
                    // is loaded again, and loadPatch unhooks the group first.
                    boolean installed = installedDetail == null ? false : installedDetail.version.equals(version);
                    if (installed) {
                        continue;
                    }

                    int loadErrorCode = loadPatch(info.name, info.apkLocalPath, info.version, info.md5);
                    if (loadErrorCode != HotPatchResultCode.SUCCESS) {
                        // Invalid or rejected packages lose their stored record and file so later
                        // apply calls do not retry them; other failures keep the record and try
                        // again next time.
                        if (loadErrorCode == HotPatchResultCode.ERROR_PACKAGE_INVALID || loadErrorCode == HotPatchResultCode.ERROR_PACKAGE_REJECTED) {
                            removePatch(info);
                            Log.e("hotpatch", "The current patch is skipped " + info);
                        }
                        // 加载失败
                        continue;
                    }
                } else {
                    // Groups switched off are still recorded as installed, so
                    // getInstalledPatchList reports them with useSupport "false".
                    String group = info.name;
                    try {
                        XposedBridge.unhookGroupMethods(group);
                    } catch (Throwable t) {
                    }
                }
                // 已经安装
                installedPatches.put(info.name, info);
            } catch (Throwable t) {
                // Catching per patch keeps one failing group from stopping the rest of the loop.
                Log.e("hotpatch", "Fail to apply the patch " + info + ", the error message is" + t.getMessage(), t);
            }
        }
    }

    public synchronized void onHotPatchUpdateResponse(JSONObject response) {
        // Entries queued from an earlier response are dropped, and currentPatch is cleared before
        // the new list is read.
        pendingPatches.clear();
        currentPatch = null;
        try {
            // Only code 1 counts as success; a missing code reads as -1 and is logged as a
            // failure.
            int code = response.optInt("code", -1);
            if (code != 1) {
                Log.e("hotpatch", "Fail to update hotpatch info, the error code " + code + ", the message is " + response.optString("message"));
                return;
            }
            JSONObject data = response.optJSONObject("data");
            if (null == data) {
                Log.i("hotpatch", "No hotpatch update data");
                return;
            }
            SharedPreferences.Editor editor = this.prefs.edit();
            // expireIn in the response is a relative interval in milliseconds; 0 or a missing
            // value leaves the earlier expiry in place.
            long expireInterval = data.optLong("expireIn");
            if (expireInterval != 0) {
                long expireIn = System.currentTimeMillis() + expireInterval;
                editor.putLong("expireIn", expireIn);
            }
            String certVerion = data.optString("certVersion", "");
            if (!TextUtils.isEmpty(certVerion)) {
                editor.putString("certVersion", certVerion);
            }

            editor.commit();

            // The certificate text is parsed, and its encoded public key is put in the
            // SecurityGuardService dynamic store before any queued patch is processed; a parse
            // failure skips the store.
            String certContent = data.optString("certContent", "");
            if (!TextUtils.isEmpty(certContent)) {
                byte[] publicKey = parsePublicKey(certContent);
                if (null != publicKey) {
                    SecurityGuardService securityGuardService = (SecurityGuardService) appContext.getService(SecurityGuardService.class);
                    securityGuardService.putValueInDynamicDataStore("hotpatch.certContents", publicKey);
                }
            }
            // A missing patchList yields null, and the length call lands in the catch below, where
            // it is logged and leaves the queue empty.
            JSONArray patchList = data.optJSONArray("patchList");
            if (patchList.length() == 0) {
                Log.i("hotpatch", "No hotpatch update info");
                return;
            }
            int patchCount = patchList.length();
            for (int k = 0; k < patchCount; k++) {
                JSONObject patchObject = patchList.optJSONObject(k);
                if (null == patchObject) {
                    continue;
                }
                // 加入队列
                HotPatchInfo updateDetail = new HotPatchInfo();
                // optString, optInt and optBoolean give "", 0 and false for missing fields, so an
                // entry without useSupport is treated as switched off.
                updateDetail.name = patchObject.optString("group");
                updateDetail.packageUrl = patchObject.optString("url");
                updateDetail.version = patchObject.optString("version");
                updateDetail.size = patchObject.optInt("size");
                updateDetail.pri = patchObject.optString("pri");
                updateDetail.md5 = patchObject.optString("md5");
                updateDetail.useSupport = patchObject.optBoolean("useSupport");
                pendingPatches.add(updateDetail);
            }
        } catch (Exception e) {
            Log.e("hotpatch", "Fail to process patch info, the error message is " + e.getMessage() + " " + response.toString(), e);
        }
        // An empty queue returns without advanceQueue, so in that case the alarm is not stopped
        // and the listener is not called; the early returns above behave the same way.
        if (pendingPatches.size() == 0) {
            return;
        }
        // Starts on the first queued entry; the entries after it continue from the download
        // callbacks or from processCurrentPatch.
        advanceQueue();
    }

    /**
     * Keeps any file under filesDir/hotpatch whose name starts with the base name of a stored
     * path; for ".../hotpatch/p_2_123.apk" the kept prefix is "p_2_123". Paths without "/" or "."
     * add no prefix.
     */
    private void cleanOldFiles() {
        final File dir = new File(this.context.getFilesDir(), "hotpatch");
        if (!dir.exists()) {
            return;
        }
        List<String> keepNames = null;
        String savedPatchList = prefs.getString("hot_patch_list", "");
        if (TextUtils.isEmpty(savedPatchList)) {
            keepNames = Collections.emptyList();
        } else {
            String[] savedPatchInfos = savedPatchList.split("[|]");
            keepNames = new ArrayList<String>(savedPatchInfos.length);
            for (String patchInfo : savedPatchInfos) {
                String localPath = this.prefs.getString(patchInfo + ".apkLocalPath", "");
                if (!TextUtils.isEmpty(localPath)) {
                    int firstIndex = localPath.lastIndexOf("/");
                    int lastIndex = localPath.lastIndexOf(".");
                    if (firstIndex != -1 && lastIndex != -1) {
                        String name = localPath.substring(firstIndex + 1, lastIndex);
                        keepNames.add(name);
                    }
                }
            }
        }
        final List<String> fkeepNames = keepNames;
        // Only files last modified before this moment are deleted, so a file written after cleanup
        // is scheduled, such as a fresh download, is left in place.
        final long startTime = System.currentTimeMillis();
        Runnable runnable = new Runnable() {
            public void run() {
                File[] allFiles = dir.listFiles();
                for (File file : allFiles) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    String name = file.getName();
                    boolean needRemove = true;
                    for (String version : fkeepNames) {
                        if (name.startsWith(version)) {
                            needRemove = false;
                            break;
                        }
                    }
                    if (needRemove) {
                        // 如果修改时间小于当次启动时间，则需要删除
                        if (file.lastModified() < startTime) {
                            file.delete();
                        }
                    }
                }
            }
        };
        // The directory scan and deletions run inside the task handed to HotPatchUtils.execute.
        HotPatchUtils.execute(runnable);
    }

    /**
     * Progress is ignored.
     */
    public void onDownloadProgress(String name, String version, int progress) {
    }

    /**
     * The first failure for the current patch starts its download again; a second failure gives up
     * and moves on. The arguments are used only for the log line, and the decision acts on
     * currentPatch.
     */
    public synchronized void onDownloadError(final String patchName, final String version, final int errorCode, final String msg) {
        Runnable runnable = new Runnable() {
            public void run() {
                Log.e("hotpatch", "Fail to download the patch " + patchName + " version = " + version + " errorCode = " + errorCode + " msg = " + msg);
                // The outer synchronized covers only scheduling the task, so the task takes the
                // lock itself before changing queue state.
                synchronized (HotPatchManagerImpl.this) {
                if (patchSkipped) {
                    advanceQueue();
                } else {
                    patchSkipped = true;
                    processCurrentPatch();
                }
                }
            }
        };
        HotPatchUtils.execute(runnable);
    }

    /**
     * Renames the downloaded file, loads it, and on success records it in memory and in the
     * preferences; then the queue advances, except for the single retry of an invalid package.
     */
    public synchronized void onDownloadFinsh(final String patchName, final String apkPath, final String version, final String md5) {
        Runnable runnable = new Runnable() {
            @SuppressWarnings("unused")
            public void run() {
                synchronized (HotPatchManagerImpl.this) {
                try {
                    String fileName = apkPath;
                    File apkFile = new File(apkPath);
                    File apkDir = apkFile.getParentFile();
                    String name = apkFile.getName();
                    int lastIndex = name.lastIndexOf(".");
                    File targetFile = null;

                    if (lastIndex != -1) {
                        String baseName = name.substring(0, lastIndex);
                        // The file gets a name unique to each download, base_version_millis plus
                        // extension: "p.apk" at version "2" and time 123 becomes "p_2_123.apk".
                        // That name is what cleanOldFiles later matches by prefix.
                        targetFile = new File(apkDir, baseName + "_" + version + "_" + System.currentTimeMillis() + name.substring(lastIndex, name.length()));
                        apkFile.renameTo(targetFile);
                        fileName = targetFile.getAbsolutePath();
                    }
                    // Loads from the renamed path, which is also the path persisted below.
                    int errocode = loadPatch(patchName, fileName, version, md5);
                    if (errocode == HotPatchResultCode.SUCCESS) {
                        // 加载成功
                        currentPatch.apkLocalPath = fileName;
                        // put returns the group's previous record; its file is deleted when it
                        // differs from the new one, so one file per group remains.
                        HotPatchInfo info = installedPatches.put(patchName, currentPatch);
                        if (info != null && info.apkLocalPath != null) {
                            File oldFile = new File(info.apkLocalPath);
                            if (oldFile.exists() && !info.apkLocalPath.equals(fileName)) {
                                // 删除文件
                                oldFile.delete();
                            }
                        }
                        // Persisting the record lets apply reload this group later from the stored
                        // path.
                        savePatchInfo(currentPatch);
                    } else {
                        // 处理错误码
                        Log.d("hotpatch", "skip the current updated hotpatch, the error code = " + errocode);
                        // A package that failed to load is deleted, since nothing records its
                        // path.
                        if (targetFile.exists()) {
                            targetFile.delete();// 删除文件
                        }
                        // An invalid package gets one fresh download of the same patch, and the
                        // return skips advanceQueue; any other error, or a second invalid package,
                        // falls through and moves on.
                        if (errocode == HotPatchResultCode.ERROR_PACKAGE_INVALID && !patchSkipped) {
                            patchSkipped = true;
                            processCurrentPatch();
                            return;
                        }
                    }
                } catch (Throwable e) {
                    // Any exception is logged, and the queue still advances below.
                    Log.d("hotpatch", "Fail to apply the patch name [" + patchName + "] apkPath [" + apkPath + "] version = [" + version + "], the error message is " + e.getMessage());
                }
                HotPatchManagerImpl.this.advanceQueue();
                }
            }
        };
        HotPatchUtils.execute(runnable);
    }

    /**
     * 加载补丁
     */
    private int loadPatch(String group, String apkPath, String version, final String md5) {
        // Order of checks: missing path or file returns FILE_NOT_FOUND without a report; then
        // package verification against md5 and SecurityGuardService, native library loading, and
        // finally PatchMain.load. Each outcome after the file check is reported with the logger's
        // start time. The result is a HotPatchResultCode or PatchResult error code.
        ActionTraceLogger logger = TraceLoggerManager.INSTANCE.action(3, "hotpatch_sdk", "loadPatch").begin();
        try {
            if (TextUtils.isEmpty(apkPath)) {
                return PatchResult.FILE_NOT_FOUND;
            }

            File file = new File(apkPath);
            if (!file.exists()) {
                return PatchResult.FILE_NOT_FOUND;
            }
            SecurityGuardService service = (SecurityGuardService) appContext.getService(SecurityGuardService.class);
            int errorCode = HotPatchUtils.verifyPackage(apkPath, md5, service);
            if (errorCode != HotPatchResultCode.SUCCESS) {
                Log.w("hotpatch", "package verify failed, please check sign, the error code = " + errorCode);
                // 上报日志
                reportLoadResult(group, version, logger.getCaseTime(), errorCode, null);
                logger.failed();
                return errorCode;
            }
            PatchResult loadSoResult = HotPatchUtils.loadNativeLibraries(this.context);
            if (!loadSoResult.isSuccess()) {
                Log.e("hotpatch", "Fail to load so files, the error message is " + loadSoResult.getErrorInfo());
                reportLoadResult(group, version, logger.getCaseTime(), loadSoResult.getErrocode(), loadSoResult);
                logger.failed();
                return loadSoResult.getErrocode();
            }
            // Clears the group's earlier hooks and selects the group before PatchMain.load runs;
            // apply and processCurrentPatch use the same unhook call to switch a group off.
            XposedBridge.unhookGroupMethods(group);
            XposedBridge.setGroup(group);
            PatchResult result = PatchMain.load(this.context, apkPath, loadParams);
            // 上报加载情况
            reportLoadResult(group, version, logger.getCaseTime(), result.getErrocode(), result);
            if (result.isSuccess()) {
                // 成功
                logger.success();
                return HotPatchResultCode.SUCCESS;
            } else {
                Log.e("hotpatch", "Fail to apply the patch, the error code is " + result.getErrocode() + ", the error message is " + result.getErrorInfo());
                logger.failed();
                return result.getErrocode();
            }
        } catch (Throwable e) {
            Log.e("hotpatch", "Fail to load the patch, the error message is " + e.getMessage());
            // Any throwable is mapped to ERROR_LOAD_EXCEPTION, carrying its message into the
            // report.
            PatchResult result = new PatchResult(false, HotPatchResultCode.ERROR_LOAD_EXCEPTION, e.getMessage());
            reportLoadResult(group, version, logger.getCaseTime(), HotPatchResultCode.ERROR_LOAD_EXCEPTION, result);
            logger.failed();
            return HotPatchResultCode.ERROR_LOAD_EXCEPTION;
        }
    }

    /**
     * Removing "b" from "a|b|c" stores "a|c", deletes b's file if one exists and removes b's five
     * per-group keys in one commit.
     */
    private void removePatch(HotPatchInfo detail) {
        String savedPatchList = prefs.getString("hot_patch_list", "");
        if (TextUtils.isEmpty(savedPatchList)) {
            return;
        } else {
            StringBuilder buffer = new StringBuilder();
            String[] savedPatchInfos = savedPatchList.split("[|]");
            for (String patchInfo : savedPatchInfos) {
                if (patchInfo.equals(detail.name)) {
                    continue;
                }
                // The separator goes only between names, so the rebuilt list has no leading or
                // trailing bar.
                if (buffer.length() > 0) {
                    buffer.append("|");
                }
                buffer.append(patchInfo);
            }
            String localPath = prefs.getString(detail.name + ".apkLocalPath", "");
            if (!TextUtils.isEmpty(localPath)) {
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }

            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("hot_patch_list", buffer.toString());
            editor.remove(detail.name + ".apkLocalPath");
            editor.remove(detail.name + ".version");
            editor.remove(detail.name + ".md5");
            editor.remove(detail.name + ".pri");
            editor.remove(detail.name + ".useSupport");
            editor.commit();
        }

    }

    /**
     * New names are appended to hot_patch_list, and known names only get their five keys
     * rewritten. For example, with "a" stored, saving "b" gives "a|b", while saving "a" again
     * leaves the list as "a".
     */
    private void savePatchInfo(HotPatchInfo detail) {
        String savedPatchList = prefs.getString("hot_patch_list", "");
        String[] savePatchs = savedPatchList.split("[|]");
        // 检查如果当前包不存在，则需要新增一个记录，否则更新
        boolean newAdd = true;
        for (String patchInfo : savePatchs) {
            if (patchInfo.equals(detail.name)) {
                newAdd = false;
                break;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        String name = detail.name;
        // 新增
        if (newAdd) {
            // The check keeps the first name from getting a leading separator.
            if (!TextUtils.isEmpty(savedPatchList)) {
                savedPatchList += "|";
            }
            editor.putString("hot_patch_list", savedPatchList + name);
        }
        // 更新
        editor.putString(name + ".apkLocalPath", detail.apkLocalPath);
        editor.putString(name + ".version", detail.version);
        editor.putString(name + ".md5", detail.md5);
        editor.putString(name + ".pri", detail.pri);
        editor.putBoolean(name + ".useSupport", detail.useSupport);
        editor.commit();
    }

    /**
     * Parses the text as an X.509 certificate and returns its public key in encoded form; a parse
     * failure is logged and returns null.
     */
    private static byte[] parsePublicKey(String pemPubKey) {
        try {
            InputStream in = new ByteArrayInputStream(pemPubKey.getBytes("UTF-8"));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            java.security.cert.Certificate cert = cf.generateCertificate(in);
            byte[] pubKey = cert.getPublicKey().getEncoded();
            return pubKey;
        } catch (Exception e) {
            Log.e("hotpatch", "Fail to parse the public key, the error message is " + e.getMessage());
        }
        return null;
    }

    // 检查是否需要更新
    private void processCurrentPatch() {
        // A group already loaded at the same version is not downloaded again. Only its useSupport
        // and pri are synced and saved before the queue advances, and a run of such entries
        // recurses through advanceQueue once per entry.
        HotPatchInfo installedDetail = installedPatches.get(currentPatch.name);
        if (installedDetail != null) {
            if (installedDetail.version.equals(currentPatch.version)) {
                // 版本一致，但是状态不同
                if (installedDetail.useSupport != currentPatch.useSupport) {
                    // A changed useSupport flag either loads the stored file again or removes the
                    // group's hooks.
                    installedDetail.useSupport = currentPatch.useSupport;
                    if (installedDetail.useSupport) {
                        loadPatch(installedDetail.name, installedDetail.apkLocalPath, installedDetail.version, installedDetail.md5);
                    } else {
                        try {
                            XposedBridge.unhookGroupMethods(installedDetail.name);
                        } catch (Throwable t) {
                        }
                    }
                }
                // pri is copied and saved even when useSupport did not change.
                installedDetail.pri = currentPatch.pri;
                savePatchInfo(installedDetail);
                advanceQueue();
                return;
            }
        }
        // 启动下载，添加监听器
        DefaultDownloader downloader = new DefaultDownloader(context);
        downloader.setListener(new HotPatchDownloadListener(currentPatch.name, currentPatch.version, currentPatch.md5));
        File file = new File(context.getFilesDir(), "hotpatch");
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d("hotPatch", "start download the patch from url " + currentPatch.packageUrl + " path = " + file.getAbsolutePath());
        downloader.download(currentPatch.packageUrl, file.getAbsolutePath(), currentPatch.size);
    }

    /**
     * The hit type is "hotpatchSuccess" or "hotpatchFailed", and "msg" is added only when the
     * result carries error text. Nothing is sent when no UserTrackerService is registered.
     */
    private void reportLoadResult(String groupName, String version, long startTime, int result, PatchResult loadResult) {
        Map<String, String> messageMap = new HashMap<String, String>();
        String type = result == HotPatchResultCode.SUCCESS ? "hotpatchSuccess" : "hotpatchFailed";
        messageMap.put("type", type);
        messageMap.put("code", String.valueOf(result));
        if (loadResult != null && !TextUtils.isEmpty(loadResult.getErrorInfo())) {
            messageMap.put("msg", loadResult.getErrorInfo());
        }
        messageMap.put("name", groupName);
        messageMap.put("version", version);
        UserTrackerService userTrackerService = (UserTrackerService) appContext.getService(UserTrackerService.class);
        if (userTrackerService != null) {
            userTrackerService.sendCustomHit("sdk_hotpatch_result", startTime, type, messageMap);
        }
    }

    /**
     * poll returns null on an empty queue. patchSkipped is reset so each patch gets its own single
     * retry. Once the queue is empty, the alarm is stopped and any query listener is told that the
     * query round is complete.
     */
    private void advanceQueue() {
        this.currentPatch = pendingPatches.poll();
        this.patchSkipped = false;
        if (currentPatch == null) {
            stopAlarm();
            if (queryListener != null) {
                queryListener.onQueryCompleted();
            }
            return;
        }
        processCurrentPatch();
    }
}
