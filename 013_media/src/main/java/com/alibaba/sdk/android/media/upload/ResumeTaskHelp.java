/*
 * Saves an upload task's settings and block progress as JSON in the engine's byte cache, keyed by
 * the task's upload id, and rebuilds the task's fields from that record so an upload can continue.
 * recordTask writes the record and may be called repeatedly as blocks advance. recoveryTask reads
 * the record back into the same UploadTaskImpl, and del drops it. The JSON object is built once
 * and then reused, so later records only refresh the block list, uploadId and id on top of the
 * first snapshot.
 */
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.utils.Cache;
import com.alibaba.sdk.android.media.utils.IoUtils;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Persists upload task state to the cache and restores it for resuming.
 */
final class ResumeTaskHelp implements Key {
    /**
     * Also serves as the JSON key under which the upload tag is stored and read back.
     */
    private static final String TAG = "RecorderManager";
    private final UploadTaskImpl mTask;
    private JSONObject mJson;
    private final Cache<byte[]> mCache;

    ResumeTaskHelp(UploadTaskImpl impl) {
        mTask = impl;
        // Shares the engine's cache, so records written by any task are visible to every helper
        // built on the same engine.
        mCache = mTask.mEngine.mCache;
    }

    boolean exists(String task) {
        return mCache.exists(task);
    }

    public boolean recoveryTask() {
        MediaLog.i(TAG, "start recoveryTask ");
        byte[] buffer = mCache.get(mTask.getUploadTaskId());
        // An absent or empty entry means there is nothing to resume, so false is returned before
        // any task field is touched.
        if (buffer == null || buffer.length == 0) {
            return false;
        }
        String str = new String(buffer);
        if (StringUtils.isBlank(str)) {
            return false;
        }
        boolean recoveryed = false;
        try {
            JSONObject jsonObject = new JSONObject(str);
            // filePath and blockSize are read with getString and getInt, so a record missing
            // either one throws, the exception is logged below and the result is false. Fields
            // assigned before the throw keep their new values.
            mTask.file = new File(jsonObject.getString("filePath"));
            // When the file is reported blank, no options or tokens are restored and the result
            // stays false.
            if (!IoUtils.isBlankFile(mTask.file)) {
                mTask.uploadOptions = new UploadOptions.Builder()
                        .checkMd5sum(jsonObject.optBoolean("checkMd5sum"))
                        .tag(jsonObject.optString(TAG))
                        .customMetaMap(createMap(jsonObject.optString("meta-")))
                        .blockSize(jsonObject.getInt("blockSize"))
                        .customVariableMap(createMap(jsonObject.optString("var-")))
                        .build();

                mTask.mAkToken = jsonObject.optString("akToken");
                mTask.mSidPolicy = jsonObject.optString("sidPolicy");
                mTask.namespace = jsonObject.optString("namespace");

                // Block data is present only when recordTask saw a non-null block list. Without
                // it, the task's uploadId, id and blocks are left untouched.
                if (!StringUtils.isBlank(jsonObject.optString("Blocks"))) {
                    mTask.uploadId = jsonObject.getString("uploadId");
                    mTask.uploadUniqueId = jsonObject.getString("id");
                    mTask.blocks = Block.getBlocks(jsonObject);
                }
                recoveryed = true;
            }
        } catch (Exception e) {
            MediaLog.e(TAG, "recovery error:" + e.getMessage());
            MediaLog.printStack(e);
        }
        MediaLog.i(TAG, "recovery success:" + recoveryed);
        return recoveryed;
    }

    /**
     * Turns a JSON string of key/value pairs back into a map, reversing how getTaskJson stores the
     * meta and var maps. Blank input gives null rather than an empty map, and each value comes
     * back as its optString text.
     */
    private HashMap<String, String> createMap(String optString) throws Exception {
        if (StringUtils.isBlank(optString)) {
            return null;
        }
        HashMap<String, String> temp = new HashMap<String, String>();
        JSONObject tempVarMap = new JSONObject(optString);
        Iterator<String> iterator = tempVarMap.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            temp.put(key, tempVarMap.optString(key));
        }
        return temp;
    }

    /**
     * Synchronized because every call changes the same cached JSON object and rewrites the same
     * cache key.
     */
    synchronized void recordTask() {
        // Tasks whose options turn recording off never write to the cache, so recoveryTask finds
        // nothing for them.
        if (!mTask.uploadOptions.needRecorder) {
            return;
        }
        try {
            MediaLog.i(TAG, "start  recordTask");
            JSONObject jsonObject = getTaskJson();
            if (mTask.blocks != null) {
                Block.putBlocks(jsonObject, mTask.blocks);
                jsonObject.put("uploadId", mTask.uploadId);
                jsonObject.put("id", mTask.uploadUniqueId);
            }
            // Each call overwrites the whole entry with the latest block state.
            mCache.put(mTask.getUploadTaskId(), jsonObject.toString().getBytes());
        } catch (Exception e) {
            MediaLog.printStack(e);
        }
    }

    private JSONObject getTaskJson() throws Exception {
        // Only the first call fills in path, size, namespace, options, akToken and sidPolicy.
        // Values changed on the task after that are not picked up.
        if (mJson == null) {
            mJson = new JSONObject();
            mJson.put("filePath", mTask.file.getAbsolutePath());
            mJson.put("blockSize", mTask.getBlockSize());
            mJson.put("namespace", mTask.namespace);
            // checkMd5sum and the tag are written only when set. On recovery, optBoolean and
            // optString return false or empty text when they are absent.
            if (mTask.uploadOptions.checkMd5) {
                mJson.put("checkMd5sum", mTask.uploadOptions.checkMd5);
            }
            if (!StringUtils.isBlank(mTask.uploadOptions.tag)) {
                mJson.put(TAG, mTask.uploadOptions.tag);
            }
            if (mTask.uploadOptions.metaMap != null && !mTask.uploadOptions.metaMap.isEmpty()) {
                mJson.put("meta-", new JSONObject(mTask.uploadOptions.metaMap).toString());
            }
            if (mTask.uploadOptions.varMap != null && !mTask.uploadOptions.varMap.isEmpty()) {
                mJson.put("var-", new JSONObject(mTask.uploadOptions.varMap).toString());
            }
            mJson.put("akToken", mTask.mAkToken);
            mJson.put("sidPolicy", mTask.getSidPolicy());
        }
        return mJson;
    }

    void del() {
        mCache.remove(mTask.getUploadTaskId());
    }
}
