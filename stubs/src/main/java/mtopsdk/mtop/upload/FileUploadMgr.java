/*
 * Stand-in for the mtop SDK's file upload manager. Each task runs on its own thread and sends the
 * file in segments to the segmented upload endpoint (host upload.m.taobao.com, /uploadv2.do, which
 * the settings point at a stand-in), each segment signed with the app's secret through the
 * security SDK; the listener gets onStart, onProgress per segment, then onFinish with the URL the
 * server gives, or onError. removeTask stops a task before its next segment.
 */
package mtopsdk.mtop.upload;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.util.HttpDNSUtils;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.taobao.login4android.api.Login;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.mtop.upload.domain.UploadFileInfo;

public class FileUploadMgr {

    static final String HOST = "upload.m.taobao.com";
    static final int SEGMENT_SIZE = 64 * 1024;
    private static final String[] SIGNED = {"version", "bizcode", "appkey", "t", "utdid", "userid", "fileid",
            "filename", "filesize", "segmentsize"};
    private static final FileUploadMgr INSTANCE = new FileUploadMgr();
    private final Set<UploadFileInfo> removed = Collections.newSetFromMap(new ConcurrentHashMap<UploadFileInfo, Boolean>());

    public static FileUploadMgr getInstance() {
        return INSTANCE;
    }

    public void addTask(final UploadFileInfo fileInfo, final FileUploadBaseListener listener) {
        if (fileInfo == null || listener == null) {
            return;
        }
        removed.remove(fileInfo);
        new Thread("mtop-upload") {
            @Override
            public void run() {
                upload(fileInfo, listener);
            }
        }.start();
    }

    public void removeTask(UploadFileInfo fileInfo) {
        if (fileInfo != null) {
            removed.add(fileInfo);
        }
    }

    private void upload(UploadFileInfo fileInfo, FileUploadBaseListener listener) {
        File file = fileInfo.getFilePath() == null ? null : new File(fileInfo.getFilePath());
        if (file == null || !file.isFile()) {
            listener.onError("ANDROID_SYS_FILE_NOT_EXIST", "file not found", String.valueOf(fileInfo.getFilePath()));
            return;
        }
        listener.onStart();
        try {
            Context context = AlibabaSDK.getAppContext().getAndroidContext();
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("version", "1.0");
            params.put("bizcode", fileInfo.getBizCode() == null ? "" : fileInfo.getBizCode());
            params.put("appkey", AlibabaSDK.getAppContext().getAppKey());
            params.put("t", String.valueOf(System.currentTimeMillis()));
            params.put("utdid", AlibabaSDK.getAppContext().getUserTrackerId());
            params.put("userid", Login.getUserId() == null ? "" : Login.getUserId());
            params.put("fileid", UUID.randomUUID().toString());
            params.put("filename", file.getName());
            params.put("filesize", String.valueOf(file.length()));
            params.put("segmentsize", String.valueOf(SEGMENT_SIZE));
            StringBuilder input = new StringBuilder();
            for (String key : SIGNED) {
                input.append(input.length() == 0 ? "" : "&").append(params.get(key));
            }
            SecurityGuardParamContext sign = new SecurityGuardParamContext();
            sign.appKey = params.get("appkey");
            sign.requestType = 3;
            sign.paramMap = new HashMap<String, String>();
            sign.paramMap.put("INPUT", input.toString());
            params.put("token", SecurityGuardManager.getInstance(context).getSecureSignatureComp().signRequest(sign, null));

            long size = file.length();
            for (long offset = 0; offset < size || offset == 0; offset += SEGMENT_SIZE) {
                if (removed.remove(fileInfo)) {
                    listener.onError("ANDROID_SYS_UPLOAD_CANCELED", "upload canceled", file.getPath());
                    return;
                }
                int length = (int) Math.min(SEGMENT_SIZE, size - offset);
                byte[] segment = new byte[length];
                RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    in.seek(offset);
                    in.readFully(segment);
                } finally {
                    in.close();
                }
                StringBuilder url = new StringBuilder("http://" + HOST + "/uploadv2.do?offset=" + offset);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    url.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(url.toString(), context);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                out.write(segment);
                out.close();
                int status = connection.getResponseCode();
                String code = connection.getHeaderField("X-Error-Code");
                String data = connection.getHeaderField("X-Data");
                String message = connection.getHeaderField("X-Error-Msg");
                connection.disconnect();
                if (status != 200 || !"SUCCESS".equals(code)) {
                    listener.onError(code == null ? "ANDROID_SYS_NETWORK_ERROR" : code,
                            message == null ? "HTTP " + status : URLDecoder.decode(message, "UTF-8"), file.getPath());
                    return;
                }
                listener.onProgress(size == 0 ? 100 : (int) ((offset + length) * 100 / size));
                if (data != null && !data.isEmpty()) {
                    listener.onFinish(fileInfo, URLDecoder.decode(data, "UTF-8"));
                    return;
                }
            }
            listener.onError("ANDROID_SYS_NO_URL", "the server gave no URL", file.getPath());
        } catch (Exception e) {
            listener.onError("ANDROID_SYS_NETWORK_ERROR", String.valueOf(e), file.getPath());
        }
    }
}
