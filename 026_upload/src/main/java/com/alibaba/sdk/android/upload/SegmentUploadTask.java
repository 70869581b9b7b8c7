/*
 * Sends one byte range of a local file to the upload server as the body of a single HTTP POST and
 * reports the server's answer to a SegmentUploadListener. The builder-style setters fill in
 * offset, segment size, total size, host and scheme before run() is called. run() then builds the
 * uploadv2.do URL from the token, the offset and the caller's parameters, and streams the range
 * through writeSegment. It reads the outcome from the X-Error-Code, X-Error-Msg and X-Data
 * response headers via findHeader rather than from the body. Only a thrown exception leads to
 * another attempt; any completed response ends the loop.
 */
package com.alibaba.sdk.android.upload;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.util.HttpDNSUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 分段上传
 */
final class SegmentUploadTask implements Runnable {
    /**
     * Logs under UploadComponent's class name, so both classes write with one shared tag.
     */
    private static final String LOG_TAG = UploadComponent.class.getName();
    private SegmentUploadListener listener;
    private boolean useHttps = true;
    private Map<String, String> params;
    /**
     * Byte position in the file where this segment starts; it also drives the progress percentage
     * reported after an accepted segment.
     */
    private long offset = 0;
    /**
     * Number of bytes to send; zero means the whole file, in which case run() replaces it with
     * totalSize before setting Content-Length.
     */
    private long segmentSize;
    private String token;
    private File file;
    private String host;
    private Context androidContext;
    private UploadFileContext context;
    /**
     * The attempt count is retryCount + 1, because run() loops i from 0 through retryCount
     * inclusive; with the default 3 that is four tries.
     */
    private int retryCount = 3;
    /**
     * Always true here, so a non-null Android context selects the HttpDNS connection path.
     */
    private boolean useHttpDns = true;
    private long totalSize;
    /**
     * Held as a field so the finally block in run() can disconnect whichever connection the
     * current attempt opened.
     */
    private HttpURLConnection connection;

    SegmentUploadTask(File file, Map<String, String> params, String token, SegmentUploadListener listener) {
        this.file = file;
        this.token = token;
        this.params = params;
        this.listener = listener;
    }

    final SegmentUploadTask setAndroidContext(Context androidContext) {
        this.androidContext = androidContext;
        return this;
    }

    final SegmentUploadTask setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Restores the default of three retries, which means four attempts in run().
     */
    final SegmentUploadTask resetRetryCount() {
        this.retryCount = 3;
        return this;
    }


    final SegmentUploadTask setTotalSize(long totalSize) {
        this.totalSize = totalSize;
        return this;
    }

    final SegmentUploadTask setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Also stores the context that onFinish hands back; must be called before run(), because it
     * sets the http/https choice.
     */
    final SegmentUploadTask setFileContext(UploadFileContext context) {
        this.context = context;
        this.useHttps = context.isUseHttps();
        return this;
    }

    final SegmentUploadTask setSegmentSize(long segmentSize) {
        this.segmentSize = segmentSize;
        return this;
    }

    /**
     * Copies at most segmentSize bytes starting at offset into the request body in 4096-byte
     * reads, trimming the read that would overshoot. With segmentSize 65536, sixteen full reads
     * write 65536 bytes; the seventeenth read is trimmed to 0 bytes, and the loop stops because 0
     * is below the buffer length. An offset at or past the end of the file writes nothing. Any I/O
     * error is rethrown unchecked, so run() counts it as a failed attempt.
     */
    private void writeSegment(OutputStream outputStream) {
        RandomAccessFile uploadFile = null;
        try {
            uploadFile = new RandomAccessFile(this.file, "r");
            //如果offset大于等于文件的大小了，无任何意义
            long length = uploadFile.length();
            if (this.offset >= length) {
                return;
            }
            uploadFile.seek(this.offset);

            byte[] buffer = new byte[4096];
            //统计当前写入的数据的大小
            int current = 0;
            int index;
            while ((index = uploadFile.read(buffer)) != -1) {
                // Clamps the last chunk so the total written never exceeds segmentSize, which
                // keeps the body equal to the Content-Length header.
                if (current + index > segmentSize) {
                    index = (int)(segmentSize - current);
                }
                outputStream.write(buffer, 0, index);

                current += index;
                outputStream.flush();
                if (index < buffer.length) {//剩余的数据量小于buffer的大小
                    break;
                }
            }
            uploadFile.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (Throwable e) {
                AliSDKLogger.e(LOG_TAG, "uploadFile close exception", e);
            }
        }
    }

    /**
     * A missing or empty X-Error-Code becomes a generic failure text, so only an explicit SUCCESS
     * header counts as success.
     */
    private static String extractErrorCode(Map<String, List<String>> headers) {
        String errorCode = findHeader(headers, "X-Error-Code");
        return TextUtils.isEmpty(errorCode) ? "文件上传失败" : errorCode;
    }

    /**
     * The message is URL-decoded as UTF-8, because the header carries it percent-encoded; a
     * decoding error propagates unchecked.
     */
    private static String extractErrorMsg(Map<String, List<String>> headers) {
        try {
            String errorMsg = findHeader(headers, "X-Error-Msg");
            errorMsg = TextUtils.isEmpty(errorMsg) ? "文件上传失败" : errorMsg;
            return URLDecoder.decode(errorMsg, "utf-8");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A non-empty X-Data value is URL-decoded and becomes the final result passed to onFinish; a
     * null or empty value is returned unchanged.
     */
    private static String extractData(Map<String, List<String>> headers) {
        try {
            String data = findHeader(headers, "X-Data");
            if (!TextUtils.isEmpty(data)) {
                data = URLDecoder.decode(data, "utf-8");
            }
            return data;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Matches keys without regard to case and returns only the first value of the first matching
     * header. It returns null when the headers are null or empty, the key is empty, or no key
     * matches; the status-line entry with a null key never matches.
     */
    private static String findHeader(Map<String, List<String>> headers, String findKey) {
        if (headers != null && !headers.isEmpty() && !TextUtils.isEmpty(findKey)) {
            Iterator<Map.Entry<String, List<String>>> iterator = headers.entrySet().iterator();
            Map.Entry<String, List<String>> header;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                header = iterator.next();
            } while (!findKey.equalsIgnoreCase(header.getKey()));
            return header.getValue().get(0);
        } else {
            return null;
        }
    }


    private static String buildUrl(final String url, final Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            AliSDKLogger.e(LOG_TAG, "[initUrl]  uri is blank, initUrl error");
            return null;
        }
        StringBuilder sb = new StringBuilder(url);

        if (params != null) {
            StringBuilder paramsSb = new StringBuilder(64);
            Iterator<Map.Entry<String, String>> paramIterator = params.entrySet().iterator();
            while (paramIterator.hasNext()) {
                try {
                    Map.Entry<String, String> entry = paramIterator.next();
                    String name = URLEncoder.encode(entry.getKey(), "utf-8");
                    String value = URLEncoder.encode(entry.getValue(), "utf-8");
                    paramsSb.append(name).append("=").append(value);
                    if (paramIterator.hasNext()) {
                        paramsSb.append("&");
                    }
                } catch (Throwable e) {
                    AliSDKLogger.e(LOG_TAG, "[createParamQueryStr]getQueryStr error", e);
                }
            }
            // The "?" is added whenever params is non-null, even when the map is empty.
            sb.append("?").append(paramsSb);
        }
        return sb.toString();
    }

    @Override
    public final void run() {
        // Each pass is one attempt: a thrown exception leaves fullData false and loops again,
        // while any completed request sets fullData and breaks out.
        for (int i = 0; i <= this.retryCount; i++) {
            AliSDKLogger.i(LOG_TAG, "upload [" + this.file.getAbsolutePath() + "][offset:" + this.offset + "][retry:" + i + "]");

            boolean fullData = false;
            OutputStream outputStream = null;
            try {
                try {
                    Map<String, String> paramsTemp = new HashMap<String, String>();
                    // Sends the configured retry limit rather than the index of the current
                    // attempt, and only when that limit is positive.
                    if (this.retryCount > 0) {
                        paramsTemp.put("retrytimes", String.valueOf(this.retryCount));
                    }
                    paramsTemp.put("token", this.token);
                    paramsTemp.put("offset", String.valueOf(this.offset));
                    // Caller parameters are merged last, so a token or offset key in params would
                    // replace the per-segment value.
                    paramsTemp.putAll(params);
                    String protocol = this.useHttps ? "https" : "http";
                    String url = String.format("%s://%s/%s", protocol, this.host, "uploadv2.do");

                    url = buildUrl(url, paramsTemp);
                    AliSDKLogger.d(LOG_TAG, "callResult---->url[" + url + "]");

                    // HttpDNS resolution needs an Android context; without one, a plain URL
                    // connection is opened instead.
                    if (androidContext != null && this.useHttpDns) {
                        this.connection = HttpDNSUtils.getHttpURLConnection(url, androidContext);
                    } else {
                        this.connection = (HttpURLConnection) new URL(url).openConnection();
                    }
                    this.connection.setUseCaches(false);
                    this.connection.setRequestMethod("POST");
                    this.connection.setConnectTimeout(10000);
                    this.connection.setReadTimeout(20000);
                    this.connection.setDoOutput(true);
                    this.connection.setDoInput(true);
                    this.connection.setRequestProperty("Content-Type", "application/octet-stream");

                    // Unsegmented uploads leave segmentSize at zero; switching to totalSize makes
                    // both the header and writeSegment cover the whole file.
                    if (segmentSize == 0) {
                        segmentSize = totalSize;
                    }
                    this.connection.setRequestProperty("Content-Length", String.valueOf(segmentSize));
                    this.connection.setRequestProperty("User-Agent", "bc-upload");

                    this.connection.connect();
                    outputStream = this.connection.getOutputStream();
                    writeSegment(outputStream);
                    outputStream.close();

                    int responseCode = this.connection.getResponseCode();
                    AliSDKLogger.d(LOG_TAG, "callResult---->[responseCode:" + responseCode + "]");
                    // Negative codes count as network failures, with -2 reported as no network;
                    // these report an error and end the loop without retrying.
                    if (responseCode < 0) {
                        if (-2 == responseCode) {
                            listener.onError("ANDROID_SYS_NO_NETWORK", "network error");
                        } else {
                            listener.onError("NETWORK_ERROR", "network connect failed");
                        }
                    } else if (HttpURLConnection.HTTP_OK == responseCode) {
                        Map<String, List<String>> responseHeaders = this.connection.getHeaderFields();
                        AliSDKLogger.d(LOG_TAG, "callResult---->[responseHeaders:" + responseHeaders.toString() + "]");

                        String errorCode = extractErrorCode(responseHeaders);
                        String errorMessage = extractErrorMsg(responseHeaders);
                        if ("SUCCESS".equalsIgnoreCase(errorCode)) {
                            String token = extractData(responseHeaders);
                            // A non-empty X-Data marks the response to the last needed segment and
                            // carries the final result; otherwise the segment was accepted and
                            // only progress is reported.
                            if (!TextUtils.isEmpty(token)) {
                                listener.onFinish(this.context, token);
                            } else {
                                if (listener != null && this.totalSize > 0) {
                                    // Progress uses this segment's start offset, for example
                                    // 131072 of 200000 bytes gives round(65.536) = 66, capped at
                                    // 100.
                                    int progress = Math.min(Math.abs(Math.round((float)this.offset / (float)this.totalSize * 100)), 100);
                                    listener.onProgress(progress);
                                }
                            }
                        } else {
                            listener.onError(errorCode, errorMessage);
                        }
                    } else {
                        // Any HTTP status other than 200 reports an error without retrying.
                        listener.onError("NETWORK_ERROR", "network connect failed");
                    }
                } finally {
                    // On the normal path the stream is already closed; closing it here covers an
                    // exception thrown mid-write.
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }

                    } catch (Throwable e) {
                        AliSDKLogger.e(LOG_TAG, "outputStream close exception", e);
                    }

                    try {
                        if (this.connection != null) {
                            this.connection.disconnect();
                        }
                    } catch (Throwable e) {
                        AliSDKLogger.e(LOG_TAG, "http disconnect exception", e);
                    }
                }
                fullData = true;
            } catch (Throwable exception) {
                // Failed attempts before the last one are silent; only the final failing attempt
                // reports NETWORK_ERROR.
                if (i == this.retryCount) {
                    AliSDKLogger.e(LOG_TAG, "upload [" + this.file.getAbsolutePath() + "][" + i + "]" + "onError");
                    listener.onError("NETWORK_ERROR", "network connect failed");
                }
            }
            if (fullData) {
                break;
            }
        }
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Callbacks are invoked on whatever thread runs the task.
     */
    interface SegmentUploadListener {
        void onError(String errorCode, String errorMsg);

        void onProgress(int progress);

        void onFinish(UploadFileContext uploadFileContext, String url);
    }
}
