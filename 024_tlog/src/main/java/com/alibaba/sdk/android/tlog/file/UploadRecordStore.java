package com.alibaba.sdk.android.tlog.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.sdk.android.tlog.collect.CollectManager;
import com.alibaba.sdk.android.tlog.service.TlogContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record table of log files waiting for upload, kept in the default SharedPreferences
 * ("tlog_upload_files", with the upload's params, "tlog_upload_extdata" and "tlog_upload_type",
 * which TlogConfig's Wi-Fi receiver reads back), and the uploads themselves: one file at a time
 * through LogFileUploader. With no file to upload, the file being written is archived first and
 * the archive is sent.
 */
public final class UploadRecordStore {
    private static final String FILES = "tlog_upload_files";
    private static UploadRecordStore instance;
    private Context context;
    private final Set<String> records = new LinkedHashSet<String>();
    private final List<String> pending = new ArrayList<String>();
    private String filePath;
    private String source;
    private Map<String, ?> params;
    private JSONObject extData;
    private String uploadType = "service";
    private boolean uploading;
    private boolean archiving;

    public static synchronized UploadRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new UploadRecordStore();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized void addRecord(String path) {
        records.add(path);
        if (archiving) {
            archiving = false;
            pending.add(path);
            next();
        }
    }

    /** Writes the record table, less the files that are gone, and the upload's params. */
    public synchronized void flush() {
        if (context == null) {
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> files = new HashSet<String>(sp.getStringSet(FILES, new HashSet<String>()));
        files.addAll(records);
        for (Iterator<String> it = files.iterator(); it.hasNext(); ) {
            if (!new File(it.next()).exists()) {
                it.remove();
            }
        }
        SharedPreferences.Editor editor = sp.edit().putStringSet(FILES, files).putString("tlog_upload_type", uploadType);
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                editor.putString(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        editor.putString("tlog_upload_extdata", extData == null ? null : extData.toString()).apply();
    }

    public synchronized boolean isUploading() {
        return uploading;
    }

    public synchronized void setUploadFiles(List<String> files) {
        pending.clear();
        pending.addAll(files);
        filePath = null;
    }

    public synchronized void setFilePath(String path) {
        pending.clear();
        filePath = path;
    }

    public synchronized void setSource(String source) {
        this.source = source;
    }

    public synchronized void setParams(Map<String, ?> params) {
        this.params = params;
    }

    public synchronized void setExtData(JSONObject extData) {
        this.extData = extData;
    }

    /** Adds the extras, and the source, to the extra data sent along. */
    public synchronized void setExtras(Map<String, Object> extras) throws JSONException {
        extData = extData == null ? new JSONObject() : extData;
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            extData.put(e.getKey(), e.getValue());
        }
        extData.put("source", source);
    }

    public synchronized void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public synchronized void upload() {
        if (uploading || TlogContext.uploadService == null) {
            return;
        }
        if (TlogContext.tlogFileUploadListener == null) {
            TlogContext.tlogFileUploadListener = new TlogFileUploadListener();
        }
        String current = CollectManager.getInstance().getFilePath();
        if (pending.isEmpty() && (filePath == null || new File(filePath).getName().equals(current))) {
            if (current != null) {
                uploading = archiving = true;
                // archives the file on the collect thread, which then hands the archive to addRecord
                CollectManager.getInstance().flushBuffer();
            }
            return;
        }
        if (pending.isEmpty()) {
            pending.add(filePath);
        }
        uploading = true;
        next();
    }

    public synchronized void cancelUpload() {
        pending.clear();
        uploading = archiving = false;
    }

    /** After an upload ends: drops the files that are gone from the table, then goes on with the next. */
    public synchronized void updateRecords() {
        for (Iterator<String> it = records.iterator(); it.hasNext(); ) {
            if (!new File(it.next()).exists()) {
                it.remove();
            }
        }
        flush();
        next();
    }

    private void next() {
        if (pending.isEmpty() || !uploading) {
            uploading = false;
            return;
        }
        LogFileUploader.addTask(pending.remove(0));
    }
}
