/*
 * Plugin exposing UploadService. upload() queues an UploadRunnable on a single background
 * HandlerThread created in start(). That runnable signs the request parameters into a token,
 * splits the file into 64 KB ranges and queues one SegmentUploadTask per range on the same thread.
 * Every queued runnable is tagged with the file path, so an error or remove() can drop the rest by
 * that tag. Each UploadRunnable listens to its own segments and forwards results to the caller's
 * FileUploadHandler, passing on at most one error and no finish after an error.
 */
package com.alibaba.sdk.android.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadComponent implements PluginLifecycleAdapter, UploadService {

    private static final String LOG_TAG = UploadComponent.class.getName();
    /**
     * Handler on the upload thread; it is null until start() runs, so upload() and remove() depend
     * on start() having been called.
     */
    private Handler handler;
    /**
     * Upload host chosen in start() from the app environment and given to every segment task.
     */
    private String host;
    private boolean httpDnsEnabled = true;
    private AppContext appContext;

    /**
     * Keys of the signed parameters; declaration order fixes the order of values in the signed
     * string, so reordering the constants changes the signature input.
     */
    enum TokenParamsEnum {
        VERSION("version"),
        BIZ_CODE("bizcode"),
        APPKEY("appkey"),
        TIMESTAMP("t"),
        UTDID("utdid"),
        USERID("userid"),
        FILE_ID("fileid"),
        FILE_NAME("filename"),
        FILE_SIZE("filesize"),
        SEGMENT_SIZE("segmentsize");

        private String key = null;

        private TokenParamsEnum(String key) {
            this.key = key;
        }

        /**
         * get current enum key
         */
        public final String getKey() {
            return key;
        }
    }

    /**
     * 生成一个上传文件的对象
     */
    private final class UploadRunnable implements SegmentUploadTask.SegmentUploadListener, Runnable {

        /**
         * Filled by buildUploadToken; the same map object is handed to every segment task of this
         * file, and each task copies it into its request URL.
         */
        private Map<String, String> params;
        private UploadFileContext context;
        private UploadService.FileUploadHandler handler;
        /**
         * Signature produced by buildUploadToken, sent with each segment as the token query
         * parameter.
         */
        private String token;
        private String filePath;
        //保证onError或者onFinish回调只会调用一次
        private boolean finished = false;
        /**
         * Set on the first error; it blocks any further onError report and any later onFinish.
         */
        private boolean failed = false;

        private UploadRunnable(UploadFileContext uploadFileContext, String filePath, UploadService.FileUploadHandler handler) {
            this.context = uploadFileContext;
            this.handler = handler;
            this.params = new HashMap<String, String>();
            this.context = uploadFileContext;
            this.filePath = filePath;
        }

        @Override
        public final void run() {
            try {
                AliSDKLogger.d(LOG_TAG, "upload[" + filePath + "]");
                //文件不存在直接返回失败
                File file = new File(filePath);
                if (!file.exists()) {
                    // A missing file is reported before onStart, so the caller sees only the
                    // error.
                    handler.onError("check_file_error", filePath + " not exists");
                } else {
                    handler.onStart();

                    long fileSize = file.length();
                    //生成token
                    buildUploadToken(this.context, file.getName(), fileSize);
                    AliSDKLogger.d(LOG_TAG, "uploadtoken--->[" + this.token + "][" + fileSize + "]");
                    //文件大于64K需要分段上传
                    if (fileSize > 64 * 1024) {
                        // Ceiling division: a 200000-byte file gives (200000 + 65535) / 65536 = 4
                        // segments at offsets 0, 65536, 131072 and 196608, with the last one
                        // holding 3392 bytes.
                        long segmentNum = (fileSize + 64 * 1024 - 1) / (64 * 1024);
                        AliSDKLogger.d(LOG_TAG, "segmentNum--->[" + fileSize + "][" + segmentNum + "]");
                        for (int i = 0; i < segmentNum; i++) {
                            long offset = (long) i * 64 * 1024;
                            long remain = fileSize - offset;
                            long segmentSize = remain > 64 * 1024 ? 64 * 1024 : remain;
                            AliSDKLogger.i(LOG_TAG, "segmentNum--->[segmentNum:" + segmentNum + "][index:" + i + "][offset:" + offset + "]");
                            SegmentUploadTask segmentUploadTask = new SegmentUploadTask(file, params, this.token,
                                    this).setSegmentSize(segmentSize)
                                            .setOffset(offset)
                                            .setAndroidContext(appContext.getAndroidContext())
                                            .setOffset(offset)
                                            .setFileContext(context)
                                            .setTotalSize(fileSize)
                                            .setHost(host)
                                            .resetRetryCount();

                            // The file path is the token, so onError and remove() can cancel the
                            // remaining segments; the uptime i*100 gives increasing due times, so
                            // the queue runs the segments in index order.
                            UploadComponent.this.handler.postAtTime(segmentUploadTask, filePath, i * 100);
                        }

                    } else {//不分段的情况下的上传
                        // Files up to 64 KB go as one request; segmentSize stays 0, so the task
                        // sends totalSize bytes from offset 0.
                        SegmentUploadTask segmentTask = new SegmentUploadTask(file, params, this.token,
                                this).setTotalSize(fileSize).setAndroidContext(appContext.getAndroidContext())
                                .setFileContext(context)
                                .setHost(host)
                                .resetRetryCount();

                        UploadComponent.this.handler.postAtTime(segmentTask, filePath, 0);
                    }
                }
            } catch (Throwable e) {
                // A failure while preparing, such as signing, is reported as system_error after
                // onStart has already been called.
                Log.e(LOG_TAG, "UploadRunnable.run", e);
                handler.onError("system_error", "UploadRunnable.run[" + e.getMessage() + "]");
            }
        }

        /**
         * Fills params with the token fields and signs their values joined by "&" in enum order;
         * empty values become empty slots and their keys are removed from params. USERID is never
         * put, so its slot is always empty, giving for example
         * "1&biz&key&t&utdid&&fileid&name&size&65536".
         */
        private void buildUploadToken(UploadFileContext uploadFileContext, String fileName, long size) {
            params.put(TokenParamsEnum.VERSION.getKey(), "1");
            params.put(TokenParamsEnum.BIZ_CODE.getKey(), uploadFileContext.getBizCode());
            params.put(TokenParamsEnum.APPKEY.getKey(), appContext.getAppKey());
            params.put(TokenParamsEnum.TIMESTAMP.getKey(), String.valueOf(System.currentTimeMillis()));
            params.put(TokenParamsEnum.UTDID.getKey(), appContext.getUserTrackerId());
            params.put(TokenParamsEnum.FILE_ID.getKey(), UUID.randomUUID().toString());
            params.put(TokenParamsEnum.FILE_NAME.getKey(), fileName);
            params.put(TokenParamsEnum.FILE_SIZE.getKey(), String.valueOf(size));
            // The segment size sent to the server matches the 64 KB split used in run().
            params.put(TokenParamsEnum.SEGMENT_SIZE.getKey(), "65536");
            StringBuilder stringBuilder = new StringBuilder();
            int paramCount = TokenParamsEnum.values().length;
            for (int i = 0; i < paramCount; i++) {
                String tempValue = params.get(TokenParamsEnum.values()[i].getKey());
                if (TextUtils.isEmpty(tempValue)) {
                    tempValue = "";
                    params.remove(TokenParamsEnum.values()[i].getKey());
                }
                stringBuilder.append(tempValue);
                if (i < paramCount - 1) {
                    stringBuilder.append("&");
                }
            }
            // The joined string goes in as the INPUT entry of a type-3 signing request; the
            // returned signature becomes the token.
            SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
            paramContext.appKey = appContext.getAppKey();
            paramContext.requestType = 3;
            Map<String, String> paramMap = new HashMap<String, String>(1);
            paramMap.put("INPUT", stringBuilder.toString());
            paramContext.paramMap = paramMap;

            token = SecurityGuardManager.getInstance(appContext
                    .getAndroidContext()).getSecureSignatureComp()
                    .signRequest(paramContext, ConfigManager.POSTFIX_OF_SECURITY_JPG);
        }

        @Override
        public final void onError(String errorCode, String errorMsg) {
            // Runs on the upload thread from a segment task; cancelling by filePath also drops
            // queued work of any other upload of the same path.
            AliSDKLogger.d(LOG_TAG, "SegmentUploadTask.onError--->[" + errorCode + "][" + errorMsg + "]");
            //移除所有的待上传任务，避免对以后的任务产生影响
            UploadComponent.this.handler.removeCallbacksAndMessages(filePath);

            // Only the first error reaches the caller; later errors from segments still in flight
            // are dropped.
            if (this.handler != null && !this.failed) {
                this.failed = true;
                this.handler.onError(errorCode, errorMsg);
            }
        }

        @Override
        public final void onProgress(int progress) {
            // Progress is forwarded every time, without the finished or failed checks.
            if (this.handler != null) {
                this.handler.onProgress(progress);
            }
        }

        @Override
        public final void onFinish(UploadFileContext context, String token) {
            // A finish is passed on at most once, and never after an error.
            if (this.handler != null && !this.finished && !this.failed) {
                this.finished = true;
                this.handler.onFinish(context, token);
            }
        }
    }

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {
        Map<String, String> properties = Collections.singletonMap("$isv_scope$", "true");
        appContext.registerService(new Class[] {UploadService
                .class }, this, properties);

        // Defaults to enabled when the plugin configuration has no httpDNSEnabled entry.
        httpDnsEnabled = pluginContext.getPluginConfigurations()
                .getBooleanValue("httpDNSEnabled", true);

        this.appContext = appContext;

        Environment environment = appContext.getEnvironment();
        // Any environment other than TEST or PRE uses the online host.
        switch (environment) {
            case TEST:
                this.host = "upload.waptest.taobao.net";
                break;
            case PRE:
                this.host = "upload.wapa.taobao.com";
                break;
            case ONLINE:
                this.host = "upload.m.taobao.com";
                break;
            default:
                this.host = "upload.m.taobao.com";
                break;
        }

        //启动一个线程
        HandlerThread uploadThread = new HandlerThread("UploadComponentThread");
        uploadThread.start();
        // Handler bound to the new thread's looper; every upload runnable and segment task runs
        // here one at a time.
        this.handler = new Handler(uploadThread.getLooper());
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {
        if (this.handler != null) {
            // Quitting the looper discards everything still queued; if start() never ran, the
            // handler is null and nothing happens.
            this.handler.getLooper().quit();
        }
    }

    @Override
    public void upload(UploadFileContext uploadFileContext, String uploadFilePath, FileUploadHandler handler) {
        // Without a handler or a path the call is only logged, since there is no listener to
        // report to.
        if (null != handler && !TextUtils.isEmpty(uploadFilePath)) {
            if (uploadFileContext == null || !uploadFileContext.isValid()) {
                AliSDKLogger.e(LOG_TAG, "update task failed,uploadFile is null");
                handler.onError("check_param_error", "uploadFileContext==null || uploadFileContext.isValid() failed ");
            } else {
                if (TextUtils.isEmpty(uploadFilePath)) {
                    AliSDKLogger.e(LOG_TAG, "update task failed,uoloadFilePath is null");
                    handler.onError("check_param_error", "uoloadFilePath==null");
                }

                // Tagged with the path so that remove(path) or a segment error can cancel it
                // before it runs.
                this.handler.postAtTime(new UploadRunnable(uploadFileContext, uploadFilePath, handler), uploadFilePath, 0);
            }
        } else {
            AliSDKLogger.e(LOG_TAG, "update task failed,handler is null");
        }
    }

    /**
     * 上传文件
     *
     * @param uploadFileContext 上传的上下文内容
     * @param inputStream       上传的文件流
     * @param handler           文件上传监听器
     */
    @Override
    @Deprecated
    public void upload(UploadFileContext uploadFileContext, InputStream inputStream, FileUploadHandler handler) {

    }

    /**
     * 移除所有的待上传任务
     *
     * @param filePath
     */
    @Override
    @Deprecated
    public void remove(String filePath) {
        // Drops queued runnables tagged with this path; a task that is already running carries on
        // to its end.
        this.handler.removeCallbacksAndMessages(filePath);
    }
}
