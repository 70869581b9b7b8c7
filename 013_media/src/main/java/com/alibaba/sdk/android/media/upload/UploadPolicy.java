/*
 * Holds the server-side upload policy and serializes it: getJson turns the fields into a
 * JSONObject, and getEncodedPolicy wraps that text in URL-safe Base64. Values come only from the
 * package-private Builder, which UploadOptions.Builder fills as its setters are called. The
 * builder normalizes dir so that it starts with a slash.
 */
package com.alibaba.sdk.android.media.upload;

import android.util.Log;

import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传策略
 */
public class UploadPolicy implements Key {

    public final String namespace;
    public final String dir;
    public final String name;
    public final UploadOptions.CallBackRequest callBackRequest;
    public final long limitSize;
    public final HashMap<String, Object> policyMap;
    public final String persistentOps;


    UploadPolicy(Builder builder) {

        this.namespace = builder.namespace;
        this.dir = builder.dir;
        this.name = builder.name;
        this.limitSize = builder.limitSize ;
        this.callBackRequest = builder.callBackRequest;
        this.policyMap = builder.policyMap;
        this.persistentOps = builder.persistentOps;

    }

    /**
     * Entries of policyMap go in first, so the fixed keys written after them replace any entry
     * with the same name. Returns null if building the JSON throws.
     */
    public JSONObject getJson() {

        try {

            JSONObject jsonObject = new JSONObject();

            if(policyMap !=  null){
                for (Map.Entry<String, Object> map : policyMap.entrySet()) {
                    String key = map.getKey();
                    Object value = map.getValue();
                    jsonObject.put(key, value);
                }
            }

            // Always written; with org.json, a null namespace or name removes the key instead of
            // storing null.
            jsonObject.put("namespace", namespace);

            // Zero or a negative value means no size limit, so the key is left out.
            if (limitSize > 0) {
                jsonObject.put("sizeLimit", limitSize);
            }

            if (!StringUtils.isBlank(dir)) {
                jsonObject.put("dir", dir);
            }
            jsonObject.put("name", name);

            // Callback keys are written only when a request with a URL array exists; otherwise
            // body, type and host are not written either.
            if(callBackRequest != null && callBackRequest.urls != null ){

                // Joins the non-blank URLs with semicolons and trims the trailing one: {"a", "",
                // "b"} builds "a;b;" and yields "a;b". If every URL is blank, there is no
                // callbackUrl key.
                StringBuilder stringBuilder = new StringBuilder();
                for (String url : callBackRequest.urls) {
                    if (!StringUtils.isBlank(url)) {
                        stringBuilder.append(url).append(";");
                    }
                }
                if (stringBuilder.length() > 0) {
                    jsonObject.put("callbackUrl", stringBuilder.substring(0, stringBuilder.length() - 1));
                }
                if (!StringUtils.isBlank(callBackRequest.body)) {
                    jsonObject.put("callbackBody", callBackRequest.body);
                }

                if (!StringUtils.isBlank(callBackRequest.bodyType)) {
                    jsonObject.put("callbackBodyType", callBackRequest.bodyType);
                }

                if (!StringUtils.isBlank(callBackRequest.host)) {
                    jsonObject.put("callbackHost", callBackRequest.host);
                }
            }
            return jsonObject;
        } catch (Exception ex) {
            MediaLog.printStack(ex);
        }

        return null;
    }

    /**
     * Null when getJson failed; otherwise the JSON text encoded with URL-safe Base64.
     */
    public String getEncodedPolicy(){
        JSONObject jsonObject = getJson();
        if(jsonObject != null){
            Log.e("tag","**********"+jsonObject.toString());
            return EncodeUtil.encodeWithURLSafeBase64(jsonObject.toString());
        }else{
            return null;
        }
    }

    static class Builder {


        private String namespace;
        private String dir;
        private String name;
        private UploadOptions.CallBackRequest callBackRequest;
        private long limitSize;
        private String persistentOps;
        private HashMap<String, Object> policyMap;

        UploadPolicy build() {
            return new UploadPolicy(this);
        }

        public Builder namespace(String nameSpace) {
            this.namespace = nameSpace;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public String getName() {
            return this.name;
        }

        /**
         * 上传的文件路径
         */
        public Builder dir(String dir) {
            // Adds a leading slash when it is missing, so "img" becomes "/img"; null or blank
            // values are kept as given.
            this.dir = dir;
            if (!StringUtils.isBlank(dir)) {
                if (!dir.startsWith("/")) {
                    this.dir = "/" + dir;
                }
            }
            return this;
        }

        /**
         * 上传的文件最大的限制
         */
        public Builder limitSize(long limitSize) {
            // Only positive values reach the JSON.
            this.limitSize = limitSize;
            return this;
        }

        /**
         * 回调信息
         */
        public Builder callBackRequest(UploadOptions.CallBackRequest callBackRequest) {
            this.callBackRequest = callBackRequest;
            return this;
        }


        public Builder persistentOps(String ops) {
            this.persistentOps = ops;
            return this;
        }

        /**
         * Stored by reference, and its entries are merged into the JSON when getJson runs.
         */
        public Builder policyMap(HashMap<String, Object> policyMap) {
          this.policyMap = policyMap;
            return this;
        }
    }

}
