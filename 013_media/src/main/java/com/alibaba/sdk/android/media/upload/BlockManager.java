/*
 * Drives the multipart upload of one task across its slices. performUpload first sends slice 0
 * through doBlockInit, which obtains the upload id and unique id that getFormMap adds to every
 * later request, and then submits each remaining unfinished slice to the task's engine as a
 * BlockTask. Each BlockTask reads its bytes from a memory map of the file, sends them, stores the
 * returned eTag and reports back through onBlockStateChange. That method either fails the whole
 * task or calls doBlockComplete, which sends the ordered list of eTags and part numbers only after
 * every slice has succeeded. Every request reports its timing and result to UTAgent under one
 * session id.
 */
package com.alibaba.sdk.android.media.upload;

import android.text.TextUtils;

import com.alibaba.sdk.android.media.core.Constants;
import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.ut.UTData;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.IoUtils;
import com.alibaba.sdk.android.media.utils.Md5Utils;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.nio.MappedByteBuffer;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BlockManager implements Key {
    private static final String TAG = "BlockManager";

    /**
     * Shared with every BlockTask thread, which read and write its blocks array and upload state.
     */
    final UploadTaskImpl task;
    final MappedByteBuffer mappedByteBuffer;
    final String sessionId;


    public BlockManager(UploadTaskImpl task) {
        this.task = task;
        // The file is mapped once here, and getBytes cuts each slice out of this map.
        this.mappedByteBuffer = IoUtils.getMappedByteBuffer(task.getFile());
        // Fixed for this manager and sent both as a header and in each report, so all requests of
        // one upload carry the same value.
        this.sessionId = UTAgent.sessionID();
    }

    /**
     * Drops the cached slice bytes so that a later getBytes reads them again from the map; the
     * block objects stay in the array.
     */
    public void clearCache() {
        for (Block b : task.blocks) {
            if (b != null) {
                b.data = null;
                b = null;
            }
        }
    }


    void performUpload() {
        MediaLog.i(TAG, "start performUpload  ");
        // A false result (failure, cancel or pause) stops here, so no other slice is sent.
        boolean init = doBlockInit();
        boolean isSucess = true;
        if (init) {
            Block block;
            // 第 0 片在 doBlockInit 中已上传
            for (int i = 1; i < task.blocks.length; i++) {
                block = task.blocks[i];
                if (block == null || block.state == Block.SUCCESS) {
                    continue;
                }
                // Any unfinished slice, even one still UPLOADING, means completion has to come
                // later from onBlockStateChange.
                isSucess = false;

                // A slice already in flight is not submitted a second time when performUpload runs
                // again.
                if (block.state == Block.UPLOADING) {
                    continue;
                }
                block.state = Block.UPLOADING;

                task.mEngine.submit(new BlockTask(block, i));
            }
            // isSucess is still true only when every slice after 0 had already succeeded, as with
            // a one-slice upload, where the loop never runs.
            if (isSucess) {
                doBlockComplete();
            }
        }
    }

    boolean doBlockInit() {
        Block block = task.blocks[0];
        // Slice 0 may already be done on a resumed task, and then the init request is skipped.
        if (block.state == Block.SUCCESS) {
            return true;
        }
        NetworkResponse message = null;
        UploadFailReason reason = null;
        String requestId = null;
        boolean success = false;
        String status = null;
        int code;
        boolean useHttpDNS = false;
        long startTime = System.currentTimeMillis();
        long requestTime = 0;

        try {
            HashMap<String, String> header = task.getAuthorHeader();
            header.put(UTAgent.sessionHeader(), sessionId);

            // Slice 0's bytes travel as form content inside the init request itself.
            message = UploadHttpUtils.blockInit(header, task.getFormContent(getBytes(block)), task);

            requestTime = System.currentTimeMillis();

            if (message != null) {
                String strBody = message.getStrBody();
                useHttpDNS = message.useHttpDNS;
                requestId = NetworkResponse.parseValueFromJson(strBody, "requestId");
                // The HTTP status and the body must both be usable; parseBlockInit also stores the
                // ids on the task.
                success = message.isOk() && parseBlockInit(strBody, block);
                if (success) {
                    block.state = Block.SUCCESS;
                } else {
                    reason = new UploadFailReason(message.statusCode, strBody);
                }
            }

        } catch (Exception e) {
            MediaLog.e(TAG, "doBlockInit()  error: " + e.toString());
            reason = new UploadFailReason(e.getMessage());
            MediaLog.printStack(e);
        } finally {
            code = success ? 20400 : 20401;
            // The outcome depends on the task state at this point. Only in UPLOADING is the result
            // acted on; CANCEL fails the task with the cancel code, and PAUSE returns false
            // without reporting a failure.
            if (task.getState() == Upload.UploadImpl.UploadState.UPLOADING) {
                if (success) {
                    status = "success";
                    // Progress is recorded after each successful slice, here and in
                    // onBlockStateChange.
                    task.mResumeHelp.recordTask();
                } else {
                    task.onUploadFailed(reason, true);
                    status = "failed";
                }
                MediaLog.i(TAG, status);
            } else if (task.getState() == Upload.UploadImpl.UploadState.CANCEL) {
                status = "cancel";
                MediaLog.i(TAG, status);
                success = false;
                code = Constants.ErrorCode.CANCEL_TASK;
                task.onUploadFailed(new UploadFailReason(code, status), true);
            } else if (task.getState() == Upload.UploadImpl.UploadState.PAUSE) {
                status = "pause";
                MediaLog.i(TAG, status);
                success = false;
            }
            UTData utData = new UTData("blockInit");
            utData.putCommonProperties(requestTime - startTime, code, status, startTime, sessionId);
            utData.putUploadProperties(task.namespace, requestId, useHttpDNS, task.mUploadPolicy.dir, task.mUploadPolicy.name, block.size);
            UTAgent.report(utData);
        }
        return success;
    }

    /**
     * Requires the uploadId, id and eTag keys, and a missing key throws JSONException and gives
     * false. The ids are set on the task before the blank check, and slice 0's eTag is needed
     * later in the complete request.
     */
    boolean parseBlockInit(String strBody, Block block) {
        try {
            JSONObject json = new JSONObject(strBody);
            String uploadId = json.getString("uploadId");
            task.setUploadId(uploadId);
            String id = json.getString("id");
            task.setUploadUniqueId(id);
            block.eTag = json.getString("eTag");
            return !StringUtils.isBlank(uploadId) && !StringUtils.isBlank(id);
        } catch (JSONException e) {
            MediaLog.e(TAG, "parseBlockInit error:" + e.getMessage());
            MediaLog.printStack(e);
            return false;
        }
    }

    /**
     * Called by each BlockTask after its send. It is synchronized on this manager together with
     * doBlockComplete, so slices that finish at the same time run the completion check one at a
     * time. The BlockTask parameter shadows the field, so this.task is the upload task and
     * task.block is the slice.
     */
    synchronized void onBlockStateChange(BlockTask task, UploadFailReason reason) {
        if (this.task.getState() != Upload.UploadImpl.UploadState.UPLOADING) {
            MediaLog.w(TAG, "onBlockStateChange   UploaState:" + this.task.getState());
            if (this.task.getState() == Upload.UploadImpl.UploadState.CANCEL) {
                this.task.onUploadFailed(new UploadFailReason(Constants.ErrorCode.CANCEL_TASK, "cancel"), true);
            }
            return;
        }

        Block block = task.block;
        boolean success = block.state == Block.SUCCESS;
        MediaLog.i(TAG, "onBlockStateChange block isSuccess:" + success);
        switch (block.state) {
            case Block.SUCCESS:
                this.task.mResumeHelp.recordTask();
                doBlockComplete();
                break;
            case Block.FAIL:
                // One failed slice ends the whole upload: every unfinished slice is marked CANCLE
                // and the task is failed.
                for (Block b : this.task.blocks) {
                    if (b == null || b.state == Block.SUCCESS) {
                        continue;
                    }
                    b.state = Block.CANCLE;
                }
                this.task.onUploadFailed(reason, false);
                break;
            case Block.UPLOADING:
                break;
        }
    }


    synchronized void doBlockComplete() {
        // Nothing is sent while the task is paused.
        if (this.task.getState() == Upload.UploadImpl.UploadState.PAUSE) {
            return;
        }

        // Returns unless every non-null slice has succeeded, so of the calls made after each slice
        // only the one that sees all slices done goes on.
        for (Block block : task.blocks) {
            if (block == null) {
                continue;
            }
            if (block.state != Block.SUCCESS) {
                return;
            }
        }

        // If the task already reached SUCCESS, completion is reported again without another
        // request.
        if (this.task.getState() == Upload.UploadImpl.UploadState.SUCCESS) {
            this.task.onUploadComplete();
            return;
        }

        NetworkResponse message = null;
        UploadFailReason reason = null;
        String requestId = null;
        boolean success = false;
        String status = null;
        int code;
        boolean useHttpDNS = false;
        long startTime = System.currentTimeMillis();
        long requestTime = 0;
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject json;
            Block block;
            // Parts are listed in array order, which is part-number order 1 to n as built by
            // getBlocks, and part numbers are sent as strings.
            for (int i = 0; i < this.task.blocks.length; i++) {
                block = this.task.blocks[i];
                json = new JSONObject();
                json.put("eTag", block.eTag);
                json.put("partNumber", String.valueOf(block.partNumber));
                jsonArray.put(json);
            }

            HashMap<String, Object> param = getFormMap();
            // The parts JSON is URL-safe Base64 encoded before it is added to the form.
            param.put("parts", EncodeUtil.encodeWithURLSafeBase64(jsonArray.toString()));
            if (this.task.uploadOptions.checkMd5) {
                // This md5 covers the whole upload, while each BlockTask sends an md5 for its own
                // slice.
                param.put("md5", this.task.getMd5());
            }

            HashMap<String, String> header = this.task.getAuthorHeader();
            header.put(UTAgent.sessionHeader(), sessionId);
            message = UploadHttpUtils.blockComplete(header, param);

            requestTime = System.currentTimeMillis();

            if (message != null) {
                String result = message.getStrBody();
                useHttpDNS = message.useHttpDNS;
                requestId = NetworkResponse.parseValueFromJson(result, "requestId");
                success = message.isOk() && this.task.parseResult(result);
                if (!success) {
                    reason = new UploadFailReason(message.statusCode, result);
                }
            }
        } catch (Exception e) {
            MediaLog.e(TAG, " doBlockComplete  errror: " + e.toString());
            reason = new UploadFailReason(e.getMessage());
        } finally {
            code = success ? 20700 : 20701;
            // Cancel overrides the network outcome and reports code 20799 without calling
            // onUploadComplete or onUploadFailed.
            if (this.task.getState() == Upload.UploadImpl.UploadState.CANCEL) {
                status = "BlockComplete cancel";
                MediaLog.i(TAG, status);
                code = 20799;
                success = false;
            } else {
                if (success) {
                    status = "success";
                    this.task.onUploadComplete();
                } else {
                    this.task.onUploadFailed(reason, false);
                    status = "failed";
                }
                MediaLog.i(TAG, status);
            }
            // The reported length is the byte array's for a data upload and the file's otherwise.
            long length = task.data == null ? task.file.length() : task.data.length;

            UTData utData = new UTData("blockComplete");
            utData.putCommonProperties(requestTime - startTime, code, status, startTime, sessionId);
            utData.putUploadProperties(task.namespace, requestId, useHttpDNS, task.mUploadPolicy.dir, task.mUploadPolicy.name, length);
            UTAgent.report(utData);
        }
    }

    /**
     * Asks the server to abort the multipart session, and does nothing until doBlockInit has set
     * an upload id. It changes no task or block state.
     */
    void doBlockCancel() {
        if (TextUtils.isEmpty(this.task.getUploadId())) {
            MediaLog.w(TAG, "doBlockCancel   uploadId == null");
            return;
        }
        MediaLog.i(TAG, "doBlockCancel");

        NetworkResponse message = null;
        FailReason reason = null;
        String requestId = null;
        int code = 20600;
        String status = null;
        boolean useHttpDNS = false;
        long startTime = System.currentTimeMillis();
        long requestTime = 0;
        try {
            HashMap<String, String> header = this.task.getAuthorHeader();
            header.put(UTAgent.sessionHeader(), sessionId);
            HashMap<String, Object> param = getFormMap();
            message = UploadHttpUtils.blockCancel(header, param);
            requestTime = System.currentTimeMillis();
            if (message != null) {
                String result = message.getStrBody();
                useHttpDNS = message.useHttpDNS;
                requestId = NetworkResponse.parseValueFromJson(result, "requestId");
                boolean success = message.isOk() && null != result;
                if (!success) {
                    reason = new UploadFailReason(message.statusCode, result);
                }
            }
        } catch (Exception e) {
            reason = new FailReason(e.getMessage());
            e.printStackTrace();
            // This return still runs the finally block, so a thrown exception is reported as
            // failed with code 20601.
            return;
        } finally {
            if (null == reason) {
                status = "success";
                MediaLog.i(TAG, status);
            } else {
                status = "failed";
                code = 20601;
                MediaLog.e(TAG, status + ":" + reason.toString());
            }
            UTData utData = new UTData("blockCancel");
            utData.putCommonProperties(requestTime - startTime, code, status, startTime, sessionId);
            utData.putUploadProperties(this.task.namespace, requestId, useHttpDNS, task.mUploadPolicy.dir, task.mUploadPolicy.name, 0);
            UTAgent.report(utData);
        }
    }

    /**
     * Sends one slice after slice 0 on the engine's thread; blockIndex is the slice's index in
     * task.blocks and is passed on to the HTTP helper.
     */
    final class BlockTask implements Runnable {
        final Block block;
        final int blockIndex;

        public BlockTask(Block block, int blockIndex) {
            this.block = block;
            this.blockIndex = blockIndex;
        }

        @Override
        public void run() {
            doBlockUpload();
        }

        private void doBlockUpload() {
            // Requires that performUpload set this slice to UPLOADING and that the task is still
            // uploading; otherwise the slice is marked FAIL and onBlockStateChange is not called.
            if (task.getState() != Upload.UploadImpl.UploadState.UPLOADING || block.state != Block.UPLOADING) {
                block.state = Block.FAIL;
                return;
            }
            MediaLog.i(TAG, "doBlockUpload");
            NetworkResponse message = null;
            UploadFailReason reason = null;
            String requestId = null;
            boolean success = false;
            int code = 20500;
            String status = null;
            boolean useHttpDNS = false;
            long startTime = System.currentTimeMillis();
            long requestTime = 0;
            try {
                HashMap<String, Object> param = getFormMap();
                param.put("partNumber", block.partNumber);

                if (task.uploadOptions.checkMd5) {
                    param.put("md5", getMd5(block));
                }

                // getBytes reads and caches the slice on the first call, so the second call
                // returns the same array.
                param.put("size", getBytes(block).length);
                param.put("content", getBytes(block));
                HashMap<String, String> header = task.getAuthorHeader();
                header.put(UTAgent.sessionHeader(), sessionId);
                message = UploadHttpUtils.blockUpload(header, param, task, blockIndex);

                requestTime = System.currentTimeMillis();
                if (message != null) {
                    String result = message.getStrBody();
                    useHttpDNS = message.useHttpDNS;
                    requestId = NetworkResponse.parseValueFromJson(result, "requestId");
                    success = message.isOk() && parseResult(result);
                    if (!success) {
                        reason = new UploadFailReason(message.statusCode, result);
                    }
                }
            } catch (Exception e) {
                MediaLog.e(TAG, "doBlockUpload()  error: " + e.toString());
                MediaLog.printStack(e);
                reason = new UploadFailReason(e.getMessage());
            } finally {
                // A null response with no exception still counts as a failure.
                if (null == reason && null == message) {
                    reason = new UploadFailReason("blockUpload no response");
                }
                if (null == reason) {
                    block.state = Block.SUCCESS;
                    // The sent bytes are released once the slice succeeds; they are read again
                    // only if the slice must be resent.
                    block.data = null;
                    status = "success";
                    MediaLog.i(TAG, status);
                } else {
                    block.state = Block.FAIL;
                    status = "failed";
                    code = 20501;
                    MediaLog.e(TAG, status + ":" + reason.toString());
                }

                UTData utData = new UTData("blockUpload");
                utData.putCommonProperties(requestTime - startTime, code, status, startTime, sessionId);
                utData.putUploadProperties(task.namespace, requestId, useHttpDNS, task.mUploadPolicy.dir, task.mUploadPolicy.name,
                        block.size);
                UTAgent.report(utData);

                // Called in every outcome, exceptions included, so the manager always learns this
                // slice's final state.
                onBlockStateChange(this, reason);
            }
        }

        /**
         * Saves the returned eTag on the slice for the complete request; a body without an eTag
         * counts as a failure.
         */
        private boolean parseResult(String result) {
            try {
                JSONObject json = new JSONObject(result);
                this.block.eTag = json.getString("eTag");
                return true;
            } catch (JSONException e) {
                MediaLog.e(TAG, "parseInitResult error:" + e.getMessage());
                MediaLog.printStack(e);
                return false;
            }
        }

    }


    /**
     * Reads the slice lazily from the mapped file and caches it on the block. A read failure is
     * only logged and leaves data as it was, so callers can receive null.
     */
    byte[] getBytes(Block block) {
        if (block.data == null || block.data.length == 0) {
            try {
                block.data = IoUtils.getBytes(mappedByteBuffer, (int) block.offset, (int) block.size);
            } catch (Exception e) {
                MediaLog.e(TAG, " getBytes:" + e.toString());
                MediaLog.printStack(e);
            }
        }
        return block.data;
    }

    /**
     * Computed once per slice and cached in block.md5; it stays null if the bytes cannot be read.
     */
    String getMd5(Block block) {
        if (TextUtils.isEmpty(block.md5) && getBytes(block) != null) {
            block.md5 = Md5Utils.getMD5String(block.data);
        }
        return block.md5;
    }

    /**
     * Builds a new map on each call because callers add their own fields; both ids are the ones
     * stored by parseBlockInit.
     */
    HashMap<String, Object> getFormMap() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("uploadId", this.task.getUploadId());
        param.put("id", this.task.getUploadUniqueId());
        return param;
    }


}
