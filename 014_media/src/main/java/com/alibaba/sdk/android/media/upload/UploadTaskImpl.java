/*
 * Runs one upload as a Runnable on the upload engine. run() first checks the process and the
 * token, then performUpload either sends one multipart form (byte arrays, and files no larger than
 * one block) or hands the file to BlockManager for block-wise, resumable upload. The task puts
 * itself in the engine's task map when it is built and removes itself, its resume record and its
 * block cache in release() once it succeeds, is cancelled or fails. State moves among UPLOADING,
 * PAUSE, CANCEL, SUCCESS and FAIL, and listener callbacks are posted through MainThreadDelivery.
 * RequestContent builds the encoded policy and the form fields once, so a retried form upload on
 * the same task reuses them.
 */
package com.alibaba.sdk.android.media.upload;

import android.os.SystemClock;
import android.util.Log;

import com.alibaba.sdk.android.media.Config;
import com.alibaba.sdk.android.media.Constants;
import com.alibaba.sdk.android.media.UtReport;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.Md5Utils;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.ProgressListener;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadTaskImpl extends UploadInfo implements UploadInfo.UploadKey,UploadTask,ProgressListener,Runnable{
    private static final String TAG = "UploadTaskImpl";

    /**
     * Writes the task's resume record (recordTask), restores it in onUploadResume (recoveryTask)
     * and deletes it in release.
     */
    final ResumeTaskHelp mResumeHelp;
    final UploadEngine mEngine;
    UploadListener mListener;
    /**
     * Created lazily, and only for block uploads; null means a form upload, which transferred,
     * onUploadCancelled and release all check for.
     */
    BlockManager mBlockTaskManager;

    /**
     * Starts in UPLOADING with type 0 (file) and registers itself in mEngine.mTasks under its id
     * at once. Used on its own, it leaves file null, which onUploadResume treats as a task to
     * restore from the cache.
     */
    public UploadTaskImpl(String uploadTaskId, UploadEngine engine, UploadListener mListener) {
        this.mEngine = engine;
        this.uploadTaskId = uploadTaskId;
        this.mListener = mListener;
        this.state = Constants.Upload.UploadState.UPLOADING;
        this.type = 0;
        mResumeHelp = new ResumeTaskHelp(this);
        this.mEngine.mTasks.put(uploadTaskId,this);
    }

    public UploadTaskImpl(String bucketId, UploadEngine engine, File mFile, UploadOptions uploadOptions,
                          UploadListener listener) {
        this(StringUtils.getUUID(),engine,listener);
        this.file = mFile;
        this.namespace = bucketId;
        this.uploadOptions = uploadOptions;
    }

    /**
     * Type 1 marks an in-memory upload, which performUpload always sends as a single form.
     */
    public UploadTaskImpl(String bucketId,UploadEngine engine, byte[] mData, String dataName,UploadOptions uploadOptions,
                          UploadListener listener) {
        this(StringUtils.getUUID(),engine,listener);
        this.data = mData;
        this.dataName = dataName;
        this.namespace = bucketId;
        this.uploadOptions = uploadOptions;
        this.type = 1;
    }

    /**
     * The state goes back to UPLOADING before submitting, so a retried or resumed task is not
     * still seen as failed or paused when run starts.
     */
    public final void startUpload() {
        this.setState(Constants.Upload.UploadState.UPLOADING);
        mEngine.submit(this);
    }


    private void performUpload(){
        Log.i("UploadTaskImpl","performUpload");
        if(type == 1){
            formUploader();
            return;
        }

        // compareAndSet writes the resume record at most once per task object; onUploadResume sets
        // the flag after a recovery so a restored task is not recorded again.
        if(isRecorder.compareAndSet(false, true)){
            mResumeHelp.recordTask();
        }
        if(isBlockUpload()){
            // Blocks are computed once and kept on the task, so their per-block states carry over
            // across pause and resume.
            if(blocks == null){
                blocks = Block.getBlocks(getFile(),getBlockSize());
            }
            if (mBlockTaskManager == null) {
                mBlockTaskManager = new BlockManager(this);
            }
            mBlockTaskManager.performUpload();
        }else{
            formUploader();
        }
    }

    final RequestContent rContent = new RequestContent();

    /**
     * 获取合法大小的 分片大小
     */
    public final int getBlockSize(){
        // Clamps the requested size into [BLOCK_MIN_SIZE, BLOCK_MAX_SIZE]; a requested size of 0
        // or any value below the minimum becomes BLOCK_MIN_SIZE.
        return Math.max(Math.min(uploadOptions.blockSize, Config.Upload.BLOCK_MAX_SIZE), Config.Upload.BLOCK_MIN_SIZE);
    }

    /**
     * 断点上传  还是  表单上传
     */
    private boolean isBlockUpload(){
        // Total must be strictly larger than one block, so content of exactly one block size still
        // goes as a form.
        if(getBlockSize() < getTotal()){
            return true;
        }
        return false;
    }

    /**
     * 表单上传
     */
    private void formUploader(){
        Log.i("UploadTaskImpl","start formUploader  ");
        long startTime = SystemClock.elapsedRealtime();
        UploadFailReason failReason = null;
        boolean uploadSuccess = false;
        try {

            // Byte uploads pass their data in; file uploads build the fields from file. rContent
            // caches the result after the first call.
            HashMap<String, Object> fileds = (type == 1) ? rContent.getFormContentMap(data)
                    : rContent.getFormContentMap();
            // The token is read from TokenManager for this namespace; run() has already passed
            // TokenManager.check before reaching here.
            NetworkResponse response = UploadHttpUtils.uploadFile(TokenManager.get(namespace).token,rContent.getEncodedPolicy(),
                    fileds, this);
            if(response != null){
                // Success needs both an OK response and a body that parseResult accepts. A null
                // response leaves failReason null, which onUploadFailed turns into UNKNOWN.
                uploadSuccess = response.isOk() && parseResult(response.getStrBody());
                if(uploadSuccess == false){
                    failReason = new UploadFailReason(response);
                }
            }
        } catch (Exception e) {
            failReason = new UploadFailReason(e.getMessage());
            e.printStackTrace();
        } finally {
            // Report code: 1 for success, 0 for failure, -1 for cancel. A paused task still
            // reports 0 or 1 but fires no listener callback.
            int state = 1;
            if(uploadSuccess){
                state = 1;
            }else{
                state = 0;
            }
            if (getState() == Constants.Upload.UploadState.CANCEL) {
                Log.i("UploadTaskImpl","formUploader   cancle");
                state = -1;
            }else if(getState() != Constants.Upload.UploadState.PAUSE){
                if(uploadSuccess){
                    onUploadComplete();
                }else{
                    onUploadFailed(failReason);
                }
            }
            UtReport.report("upload",getTotal(),SystemClock.elapsedRealtime() - startTime,state,failReason);
        }
    }

    /**
     * dir, name and url are required, so any one missing makes getString throw and the upload
     * counts as failed; returnBody and customBody are optional and stay null when absent.
     */
    public final boolean parseResult(String json){
        try {
            JSONObject jsonObj = new JSONObject(json);
            String dir = jsonObj.getString("dir");
            String name = jsonObj.getString("name");
            String url = jsonObj.getString("url");
            String returnBody = jsonObj.optString("returnBody",null);
            String customBody = jsonObj.optString("customBody",null);
            setResult(new Result(url,dir,name,returnBody,customBody));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("UploadTaskImpl","parseUploadFileResult---e:"+e.getMessage());
            return false;
        }
    }


    /*** 所有方法回调 ***/

    /**   进度回调 **/
    @Override
    public final synchronized void transferred(long current, long total) {
        // In block mode the incoming current covers only the block in flight, so the sizes of
        // finished blocks are added. Example: two finished blocks of 100 bytes plus 30 in flight
        // gives 230.
        if(isBlockUpload() && mBlockTaskManager != null){
            current += getBlockCurrent();
        }
        // Clamping keeps the reported progress from passing the total.
        this.current = Math.min(current, getTotal());
        onUploading();
    }

    // sums the sizes of blocks in state 2 (finished)
    final long getBlockCurrent(){
        if(blocks != null && blocks.length > 0){
            long temp = 0;
            for(Block block : blocks){
                if(block != null && block.state == 2){
                    temp += block.size;
                }
            }
            return  temp;
        }
        return 0;
    }


    public final void onUploading() {
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                mListener.onUploading(UploadTaskImpl.this);
            }
        });

    }


    public final void onUploadComplete() {
        Log.i("UploadTaskImpl"," onUploadComplete  ");
        // Progress is forced to the total and delivered before the state turns SUCCESS, so the
        // listener always sees a final full-progress update.
        setCurrent(getTotal());
        onUploading();
        setState(Constants.Upload.UploadState.SUCCESS);
        // Cleanup runs before the completion callback is posted, so the task is already gone from
        // the engine map when the listener runs.
        release();
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                mListener.onUploadComplete(UploadTaskImpl.this);
            }
        });


    }

    public final void onUploadCancelled() {
        Log.i("UploadTaskImpl","  onUploadCancelled ");
        setState(Constants.Upload.UploadState.CANCEL);
        release();
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                mListener.onUploadCancelled(UploadTaskImpl.this);
            }
        });
        // Block uploads also send a cancel for their blocks on an engine thread, but only while
        // the network is connected; form uploads skip this step.
        if(NetUtils.isConnection() && mBlockTaskManager != null){
            mEngine.submit(new Runnable() {
                @Override
                public void run() {
                    mBlockTaskManager.doBlockCancel();
                }
            });
        }
    }

    public final void onUploadFailed(String errorInfo) {
        onUploadFailed(new UploadFailReason(errorInfo));
    }

    public final void onUploadFailed(final UploadFailReason reason) {
        // A null reason becomes UNKNOWN, so the listener never receives null.
        final UploadFailReason lReason = (reason!=null?reason:UploadFailReason.UNKNOWN);
        // When retries are allowed and the reason's checkFail agrees, the task restarts without
        // release or a callback and stays registered.
        if(isRetry() && lReason.checkFail(this)){
            startUpload();
            return;
        }

        Log.e("UploadTaskImpl","onUploadFailed :"+lReason.toString());
        setState(Constants.Upload.UploadState.FAIL);
        release();
        MainThreadDelivery.run(new Runnable() {
            @Override
            public void run() {
                mListener.onUploadFailed(UploadTaskImpl.this, lReason);
            }
        });
    }


    /**
     * After this the task can no longer be found by id in the engine map, and its resume record
     * and block cache are gone.
     */
    private void release(){
        mResumeHelp.del();
        mEngine.mTasks.remove(uploadTaskId);
        if(mBlockTaskManager != null){
            mBlockTaskManager.clearCache();
        }
    }

    @Override
    public final String getTag() {
        return uploadOptions.tag;
    }

    /**
     * Only an UPLOADING task can pause; pausing only flips the state, and running code checks it
     * (formUploader then skips its callbacks).
     */
    public final boolean onUploadPause() {
        Log.i("UploadTaskImpl","onUploadPause ");
        if(getState() == Constants.Upload.UploadState.UPLOADING){
            setState(Constants.Upload.UploadState.PAUSE);
            return true;
        }
        return false;
    }
    /**
     * Guards the one-time recordTask call in performUpload.
     */
    private final AtomicBoolean isRecorder = new AtomicBoolean(false);
    public final void onUploadResume() {
        String errorInfo = null;
        // A resume is refused when there is no listener or the task has already succeeded or
        // failed; the refusal goes through onUploadFailed.
        if(mListener == null || state == Constants.Upload.UploadState.SUCCESS || state == Constants.Upload.UploadState.FAIL){
            errorInfo = " resumed upload fail";
        }
        if(!StringUtils.isBlank(errorInfo)){
            onUploadFailed(errorInfo);
            return;
        }
        mEngine.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("UploadTaskImpl","onUploadResume");
                // A file task with no file was built from an id only, so it needs a cache entry
                // and a successful recovery before it can start.
                if(type == 0 && file == null){
                    if(mEngine.mCache.exists(uploadTaskId) == false){
                        onUploadFailed(" upload task cannot be found");
                        return ;
                    }
                    boolean recovery = mResumeHelp.recoveryTask();
                    if(recovery == false){
                        onUploadFailed("recovery upload failed");
                        return ;
                    }
                    isRecorder.set(recovery);
                }
                startUpload();
            }
        });

    }

    @Override
    public final void run() {
        try {
            // Any throwable is logged here and, while the task is still uploading, reported as a
            // failure.
            if(CheckProcess.check(UploadTaskImpl.this) && TokenManager.check(UploadTaskImpl.this)){
                // performUpload runs only when both CheckProcess and TokenManager checks return
                // true; if either returns false, run() does nothing more.
                performUpload();
            }
        } catch (Throwable e) {
            Log.e(TAG,  "performUpload  error:" + e.toString());
            e.printStackTrace();
            // Only a task still UPLOADING reports the throwable, so a paused or cancelled task
            // that throws stays silent.
            if(getState() == Constants.Upload.UploadState.UPLOADING){
                onUploadFailed(e.toString());
            }
        }
    }

    /**
     * Holds the signed policy and the form fields built from this task's options and content.
     */
    final class RequestContent{
        String encodedPolicy;
        HashMap<String,Object> multipartMap;

        public final String getEncodedPolicy() throws Exception{
            // Built once and then cached, so later changes to uploadOptions have no effect on this
            // task's policy.
            if(StringUtils.isBlank(encodedPolicy)){
                JSONObject policyJsonObject = new JSONObject();
                if(uploadOptions.policyMap != null){
                    // policyMap entries go in first, so the fixed keys written below (namespace,
                    // sizeLimit, dir, name) override entries with the same names.
                    for(Map.Entry<String,?> entry : uploadOptions.policyMap.entrySet()){
                        policyJsonObject.put(entry.getKey(),entry.getValue());
                    }
                }
                policyJsonObject.put("namespace", namespace);
                if(uploadOptions.limitSize > 0){
                    policyJsonObject.put("sizeLimit", uploadOptions.limitSize);
                }
                if(!StringUtils.isBlank(uploadOptions.mDir)){
                    policyJsonObject.put("dir", uploadOptions.mDir);
                }

                policyJsonObject.put("name", (type == 1) ? dataName : uploadOptions.getName(file));


                UploadOptions.CallBackRequest callBackRequest = uploadOptions.callBackRequest;
                if(callBackRequest != null && callBackRequest.urls != null){
                    // Non-blank URLs are joined with ';' and the trailing separator is dropped.
                    // Example: ["a", "", "b"] gives "a;b"; if all are blank, no callbackUrl is
                    // set.
                    StringBuilder temp = new StringBuilder();
                    for(String str : callBackRequest.urls){
                        if(StringUtils.isBlank(str) == false){
                            temp.append(str).append(";");
                        }
                    }
                    if(temp.length() > 0){
                        policyJsonObject.put("callbackUrl", temp.substring(0,temp.length() - 1));
                    }
                    if(StringUtils.isBlank(callBackRequest.body) == false){
                        policyJsonObject.put("callbackBody", callBackRequest.body);
                    }
                    if(StringUtils.isBlank(callBackRequest.bodyType) == false){
                        policyJsonObject.put("callbackBodyType", callBackRequest.bodyType);
                    }
                    if(StringUtils.isBlank(callBackRequest.host) == false){
                        policyJsonObject.put("callbackHost", callBackRequest.host);
                    }
                }

                // The policy JSON is Base64URL-encoded and passed to UploadHttpUtils.uploadFile
                // alongside the token.
                encodedPolicy = StringUtils.encodeBase64URL(policyJsonObject.toString());
            }
            return encodedPolicy;
        }

        public final HashMap<String,Object> getFormContentMap(){
            return  getFormContentMap(null);
        }

        public final HashMap<String,Object> getFormContentMap(byte[] data){
            // Built once; on later calls the data argument is ignored and the cached map is
            // returned.
            if(multipartMap == null){
                multipartMap = new HashMap<String, Object>();
                // Only a non-empty array counts as data; otherwise the md5, size and content all
                // come from file.
                boolean isByte = data!=null && data.length > 0;
                if(uploadOptions.checkMd5){
                    String md5 = isByte?Md5Utils.getMD5String(data):getMd5();
                    multipartMap.put("md5",md5);
                }
                long size = isByte?data.length:file.length();
                multipartMap.put("size", size);
                Object content = isByte?data : file;
                multipartMap.put("content", content);

                if(uploadOptions.metaMap != null){
                    for(Map.Entry<String,?> entry : uploadOptions.metaMap.entrySet()){
                        // The prefixes "meta-" and "var-" keep user metadata and variables apart
                        // in the same field map.
                        multipartMap.put("meta-"+entry.getKey(),entry.getValue());
                    }
                }
                if(uploadOptions.varMap != null){
                    for(Map.Entry<String,?> entry : uploadOptions.varMap.entrySet()){
                        multipartMap.put("var-"+entry.getKey(),entry.getValue());
                    }
                }
            }
            return multipartMap;
        }

    }
}
