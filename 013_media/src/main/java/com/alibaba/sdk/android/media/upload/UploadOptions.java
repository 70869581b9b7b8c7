/*
 * Upload settings are assembled through a Builder and then read from package fields. Block size,
 * the MD5 check, the recorder flag, the tag and the meta, variable and extend maps live on the
 * options themselves. Name, dir, size limit, callback, persistent ops and the policy map are
 * forwarded into an UploadPolicy.Builder, which the options keep through their builder field.
 */
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.core.Config;

import java.util.HashMap;

/**
 *  上传参数
 */

public final class UploadOptions {

    public static class CallBackRequest {

        final String[] urls;
        final String host;
        final String body;
        final String bodyType;

        public CallBackRequest(String[] urls, String host, String body, String bodyType) {
            this.urls = urls;
            this.host = host;
            this.body = body;
            this.bodyType = bodyType;
        }

    }


    final boolean checkMd5;
    final  String tag;
    final  int blockSize;
    final boolean needRecorder;
    final HashMap<String, String> metaMap;
    final HashMap<String, String> varMap;
    final HashMap<String, Object>extendMap;

    /**
     * Kept so that code holding the options can still reach the nested policyBuilder and build the
     * upload policy from it.
     */
    final Builder builder;
    /**
     * Copies the builder's values, and the maps are stored as the same references rather than
     * copied.
     */
    private UploadOptions(Builder builder) {
        needRecorder = builder.needRecorder;
        checkMd5 = builder.checkMd5;
        tag = builder.tag;
        blockSize = builder.blockSize;
        metaMap = builder.metaMap;
        varMap = builder.varMap;
        extendMap = builder.extendMap;
        this.builder = builder;
    }


    public static class Builder {


        /**
         * Collects the policy-side settings, and every options object built from this builder
         * shares this one instance.
         */
        final UploadPolicy.Builder policyBuilder = new UploadPolicy.Builder();

        private boolean needRecorder;

        /**
         * MD5 checking stays on unless it is turned off through checkMd5sum.
         */
        private boolean checkMd5 = true;

        private String tag;


        /**
         * Defaults to the library block size from Config.
         */
        private int blockSize = Config.UPLOAD_BLOCK_DEF_SIZE;


        private HashMap<String, String> metaMap;
        private HashMap<String, String> varMap;
        private  HashMap<String, Object> extendMap;


        /**
         * Each call makes new options that share this builder. Later policy setters on it
         * therefore also reach options already built, while blockSize, tag and the flags are fixed
         * at this point.
         */
        public UploadOptions build() {
            return new UploadOptions(this);
        }

        /**
         * Sets the stored object name in the policy, not a field of the options.
         */
        public Builder aliases(String name) {
            policyBuilder.name(name);
            return this;
        }



        public Builder dir(String dir) {
            policyBuilder.dir(dir);
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder blockSize(int blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder limitSize(long limitSize) {
            policyBuilder.limitSize(limitSize);
            return this;
        }

        public Builder callBackRequest(CallBackRequest callBackRequest) {
            policyBuilder.callBackRequest(callBackRequest);
            return this;
        }

        public Builder customMetaMap(HashMap<String, String> metaMap) {
            this.metaMap = metaMap;
            return this;
        }

        public Builder customVariableMap(HashMap<String, String> varMap) {
            this.varMap = varMap;
            return this;
        }

        public Builder checkMd5sum(boolean enable) {
            this.checkMd5 = enable;
            return this;
        }

        protected Builder persistentOps(String ops) {
            policyBuilder.persistentOps(ops);
            return this;
        }

        public Builder needRecorder(boolean need) {
            this.needRecorder = need;
            return this;
        }

        /**
         * 设置上传参数
         *
         * @param policyMap 参数
         */
        public Builder policyMap(HashMap<String, Object> policyMap) {
            policyBuilder.policyMap(policyMap);
            return this;
        }

        /**
         * 设置上传自定义参数
         *
         * @param params 参数
         */
        public Builder extendMap(HashMap<String, Object> params) {
            this.extendMap = params;
            return this;
        }

    }

    /**
     * Options with every default: MD5 check on, no recorder and the default block size.
     */
    public static UploadOptions createSimple() {
        return new Builder().build();
    }
}
