/*
 * Builds the HTTP calls for uploads: a GET that asks for a namespace upload token, and multipart
 * POSTs for single-shot upload and for the block sequence of init, upload, cancel and complete.
 * Every URL is formed by prefixing Config.UPLOAD_HOST, and every POST body comes from
 * getMultipartEntity, which turns a form map into parts. The partNumber passed along is -1 for
 * single upload, cancel and complete, 0 for block init, and the caller's number for block upload.
 */
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.core.Config;
import com.alibaba.sdk.android.media.core.SidSessionService;
import com.alibaba.sdk.android.media.utils.ByteArrayEntity;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MultipartBuilder;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * upload http utils
 */
final class UploadHttpUtils {

    private static final String UPLAOD = "/api/proxy/upload";
    private static final String BLOCK_INIT = "/api/proxy/blockInit";
    private static final String BLOCK_UPLOAD = "/api/proxy/blockUpload";
    private static final String BLOCK_CANCEL = "/api/proxy/blockCancel";
    private static final String BLOCK_COMPLETE = "/api/proxy/blockComplete";
    /**
     * Format template: the first %s takes the session sid and the second takes the namespace, in
     * that order.
     */
    private static final String TOKNE = "/api/token/newUploadToken?type=UPLOAD_SID_SG&sid=%s&namespace=%s";

    public static NetworkResponse token(String namespace, HashMap<String, String> headers) throws Exception {
        final String url = String.format(
                Config.UPLOAD_HOST + TOKNE, SidSessionService.getSid(), namespace);
        // Headers come from the caller; SidTokenManager passes the session header here.
        return HttpUtils.get(url, headers);
    }

    public static NetworkResponse uploadFile(final HashMap<String, String> headers, final HashMap<String, Object> formMap, ProgressListener listener) throws Exception {
        final String url = Config.UPLOAD_HOST + UPLAOD;
        return HttpUtils.post(url, headers, getMultipartEntity(formMap, listener, -1));
    }

    public static NetworkResponse blockInit(final HashMap<String, String> headers, final HashMap<String, Object> formMap, ProgressListener listener) throws Exception {
        final String url = Config.UPLOAD_HOST + BLOCK_INIT;
        return HttpUtils.post(url, headers, getMultipartEntity(formMap, listener, 0));
    }

    public static NetworkResponse blockUpload(final HashMap<String, String> headers, final HashMap<String, Object> formMap, ProgressListener listener, int partNumber) throws Exception {
        final String url = Config.UPLOAD_HOST + BLOCK_UPLOAD;
        return HttpUtils.post(url, headers, getMultipartEntity(formMap, listener, partNumber));
    }

    public static NetworkResponse blockCancel(final HashMap<String, String> headers, final HashMap<String, Object> formMap) throws Exception {
        final String url = Config.UPLOAD_HOST + BLOCK_CANCEL;
        return HttpUtils.post(url, headers, getMultipartEntity(formMap, null, -1));
    }

    public static NetworkResponse blockComplete(final HashMap<String, String> headers, final HashMap<String, Object> formMap) throws Exception {
        final String url = Config.UPLOAD_HOST + BLOCK_COMPLETE;
        return HttpUtils.post(url, headers, getMultipartEntity(formMap, null, -1));
    }

    /**
     * Example: {"size": 10L, "content": file} gives a "size" text part followed by the file part.
     * The listener and partNumber are passed unchanged to MultipartBuilder.build.
     */
    private static ByteArrayEntity getMultipartEntity(HashMap<String, Object> formMap, ProgressListener listener, int partNumber) throws Exception {
        final MultipartBuilder mbuilder = new MultipartBuilder();
        // the "content" part is always written last
        for (Map.Entry<String, Object> entry : formMap.entrySet()) {
            if (!"content".equals(entry.getKey())) {
                put(mbuilder, entry.getKey(), entry.getValue());
            }
        }
        // A missing content entry yields null here, which put skips, so the body then has no
        // content part.
        put(mbuilder, "content", formMap.get("content"));
        return mbuilder.build(listener, partNumber);
    }

    /**
     * File values become file parts, and byte arrays become stream parts named after their key.
     * Long, Integer, Double and String values become text through String.valueOf. Any other type,
     * including null, is dropped without error.
     */
    public static void put(MultipartBuilder mbuilder, String key, Object filedes) throws Exception {
        if (filedes instanceof File) {
            mbuilder.addPart(key, ((File) filedes));
        } else if (filedes instanceof byte[]) {
            mbuilder.addPart(key, key, new ByteArrayInputStream((byte[]) filedes), null);
        } else if (filedes instanceof Long
                || filedes instanceof Integer
                || filedes instanceof Double
                || filedes instanceof String) {
            mbuilder.addPart(key, String.valueOf(filedes));
        }
    }
}
