/*
 * Handles the callbacks of a log file upload, logging each step through TlogServiceImpl and, in
 * debug builds, through SdkCoreLog. After an error or a finished upload it empties the tmp folder
 * under the log directory and refreshes UploadRecordStore. On finish it also deletes the uploaded
 * file's copy in the log directory unless it matches the file currently in use, then sends an rpc
 * that binds the returned url to the app key and device id. setFileName must be called with the
 * uploaded file's path before onFinish runs.
 */
package com.alibaba.sdk.android.tlog.file;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.tlog.collect.CollectManager;
import com.alibaba.sdk.android.tlog.collect.TlogConfig;
import com.alibaba.sdk.android.tlog.service.TlogContext;
import com.alibaba.sdk.android.tlog.service.TlogServiceImpl;
import com.alibaba.sdk.android.tlog.util.FileUtils;
import com.alibaba.sdk.android.upload.UploadFileContext;
import com.alibaba.sdk.android.upload.UploadService;
import com.taobao.tae.sdk.log.SdkCoreLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 日志文件上传回调；
 * 上传结束后清理临时目录，并通过 rpc 把上传的日志与反馈绑定。
 */
public class TlogFileUploadListener implements UploadService.FileUploadHandler {
    /**
     * Tag used only for the debug SdkCoreLog output; the TlogServiceImpl lines use their own fixed
     * tag.
     */
    private static String logTag = "Tlog.TlogFileUploadListener";

    /**
     * A failed upload clears tmp and refreshes the records, but deletes no file directly in the
     * log directory and makes no rpc call.
     */
    @Override
    public void onError(String errCode, String errMsg) {
        if (ConfigManager.DEBUG) {
            SdkCoreLog.d(logTag,
                         "TlogFileUploadListener upload tlog file onError: " + " errCode: " + errCode + " errMsg: "
                             + errMsg);
        }
        TlogServiceImpl.INSTANCE.loge("BaichuanTLOG",
                                      "TlogFileUploadListener upload tlog file onError(): " + " errCode: " + errCode
                                          + " errMsg: " + errMsg);
        //清空temp目录并更新记录表
        FileUtils.deleteFilesIn(new File(TlogConfig.getLogDir() + File.separator + "tmp"));
        UploadRecordStore.getInstance(TlogConfig.getContext()).updateRecords();

    }

    @Override
    public void onStart() {
        if (ConfigManager.DEBUG) {
            SdkCoreLog.d(logTag, "TlogFileUploadListener upload tlog file onStart");
        }
        TlogServiceImpl.INSTANCE.logi("BaichuanTLOG", "TlogFileUploadListener upload tlog file onStart()");
    }

    @Override
    public void onProgress(int percentage) {
        if (ConfigManager.DEBUG) {
            SdkCoreLog.d(logTag, "TlogFileUploadListener upload tlog file onProgress: " + " percentage: " + percentage);
        }
        TlogServiceImpl.INSTANCE.logi("BaichuanTLOG",
                                      "TlogFileUploadListener upload tlog file onProgress(): " + " percentage: "
                                          + percentage);
    }

    @Override
    public void onFinish(UploadFileContext context, String url) {
        if (ConfigManager.DEBUG) {
            SdkCoreLog.d(logTag, "TlogFileUploadListener upload tlog file finish url: " + url);
        }
        TlogServiceImpl.INSTANCE.logi("BaichuanTLOG", "TlogFileUploadListener upload tlog file onFinish(): " + " url: " + url);

        // fileName is the uploaded log file's path, set by LogFileUploader.addTask.
        File uploadedFile = new File(fileName);
        // Cleanup runs only when the uploaded file's absolute path contains the log directory; any
        // other path goes straight to the record update and the rpc.
        if (uploadedFile.getAbsolutePath().contains(TlogConfig.getLogDir())) {
            //是从temp 中取的上传文件，从临时目录删除这个文件

            String uploadedFileName = uploadedFile.getName();
            String currentFileName = CollectManager.getInstance().getFilePath();
            // The copy is deleted only when CollectManager reports a current file and that value
            // differs from the uploaded file's name, so a null value keeps it.
            if (currentFileName != null && !currentFileName.equals(uploadedFileName)) {
                // The deletion targets a file of the same name directly in the log directory,
                // which may differ from the path that was uploaded.
                String tempFilePath = TlogConfig.getLogDir() + File.separator + uploadedFileName;
                File tempFile = new File(tempFilePath);
                if (tempFile.exists()) {
                    tempFile.delete();
                    if (ConfigManager.DEBUG) {
                        SdkCoreLog.d(logTag,
                                     "TlogFileUploadListener delete the uploaded temp tlog file: "
                                         + tempFile.getAbsolutePath());
                    }
                    TlogServiceImpl.INSTANCE.logi("BaichuanTLOG",
                                                  "TlogFileUploadListener.onFinish() delete the uploaded temp tlog file: "
                                                      + tempFile.getAbsolutePath());
                }
            }

            //清空temp目录
            FileUtils.deleteFilesIn(new File(TlogConfig.getLogDir() + File.separator + "tmp"));

        }
        //更新记录表
        UploadRecordStore.getInstance(TlogConfig.getContext()).updateRecords();

        //调用桥接rpc
        try {
            // The bind call runs whether or not the cleanup deleted anything; a JSONException is
            // only printed, so onFinish itself never throws it.
            remoteBindTlogAndFeedback(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a request for the remote target holding the app key, the user tracker id as deviceId,
     * a fixed nick and command id 2, plus a nested map with a file name made from the app key and
     * the uploaded url as tfsPatch. TlogContext.rpcService and appContext must be set, and the
     * invoke result is only logged.
     */
    public void remoteBindTlogAndFeedback(String tfsPatch) throws JSONException {

        RpcService rpcService = TlogContext.rpcService;
        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target = "taobao-wireless-motu-remote";

        Map paramMap = new HashMap();
        paramMap.put("appKey", TlogContext.appContext.getAppKey());
        paramMap.put("deviceId", TlogContext.appContext.getUserTrackerId());
        paramMap.put("userNick", "baichuanOnesdkAndroidTlog");
        paramMap.put("remoteCommandId", 2);
        Map subMap = new HashMap();
        subMap.put("fileName", TlogContext.appContext.getAppKey() + "BCTlog");
        subMap.put("tfsPatch", tfsPatch);
        paramMap.put("logFileInfo", subMap);

        rpcRequest.params = paramMap;

        String remoteBindInvokeResult = rpcService.invoke(rpcRequest);

        TlogServiceImpl.INSTANCE.logi("BaichuanTLOG",
                                      "TlogFileUploadListener.remoteBindTlogAndFeedback() call rpc:taobao-wireless-motu-remote after upload tlog file: result: "
                                          + remoteBindInvokeResult);
    }

    /**
     * Path of the uploaded file; onFinish builds a File from it, so it must be non-null by then.
     */
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
