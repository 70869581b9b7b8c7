/*
 * Turns anomaly events into JSON payloads and hands them to an EmasSender configured once at
 * construction. The nested Builder only collects settings; the private constructor derives the biz
 * id and business key and builds the sender from them. Each commitEvent overload checks type and
 * event, falls back to the plain form when no attachment is given, builds the payload with a
 * matching buildArg2, and passes it to reportEvent. The payload shape is {"event": name,
 * "bizData": {key: {"value": v}}}. mBizId is fixed after construction and is sent both in the
 * business key and with every event.
 */
package com.alibaba.sdk.android.common.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.emas.EmasSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlicloudCommonAnalytics {

    /**
     * Used twice: as the numeric event id passed to send and as the prefix of the sender's
     * business key.
     */
    private static final int EVENT_ID = 65505;
    /**
     * Starts non-empty and is only ever extended, so the business key always includes it.
     */
    private String mBizId = "anomaly";
    private EmasSender mEmasSender;

    public static class Builder {

        private Application context;
        private String appKey;
        private String appVersion;
        private String appSecret;
        private String host = "adash-emas.cn-hangzhou.aliyuncs.com";
        private boolean openHttp = false;
        private String channel;
        private String bizId;
        private String userNick;
        private boolean cache = true;
        /**
         * These defaults reach EmasSender unchanged unless a setter overrides them.
         */
        private int cacheLimitCount = 20;
        private boolean sendDiskCacheBackground = false;
        private int maxSendDiskCacheQueueCount = 0;

        /**
         * 设置使用SDK的应用上下文
         *
         * @param context {@link Application}
         */
        public Builder context(Application context) {
            this.context = context;
            return this;
        }

        /**
         * 设置AppKey
         */
        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * 设置AppVersion
         */
        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * 设置AppSecret
         */
        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder openHttp(boolean openHttp) {
            this.openHttp = openHttp;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder bizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        public Builder userNick(String userNick) {
            this.userNick = userNick;
            return this;
        }

        public Builder cache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder cacheLimitCount(int cacheLimitCount) {
            this.cacheLimitCount = cacheLimitCount;
            return this;
        }

        public Builder setSendDiskCacheBackground(boolean sendDiskCacheBackground) {
            this.sendDiskCacheBackground = sendDiskCacheBackground;
            return this;
        }

        public Builder setMaxSendDiskCacheQueueCount(int maxSendDiskCacheQueueCount) {
            this.maxSendDiskCacheQueueCount = maxSendDiskCacheQueueCount;
            return this;
        }

        public AlicloudCommonAnalytics build() {
            return new AlicloudCommonAnalytics(this);
        }
    }

    private AlicloudCommonAnalytics(Builder builder) {
        // For example, bizId "crash" gives "anomaly_crash", while a null or empty bizId leaves
        // "anomaly".
        if (!TextUtils.isEmpty(builder.bizId)) {
            mBizId += ("_" + builder.bizId);
        }

        // The app id is the app key plus "@android". The business key joins EVENT_ID and mBizId
        // with an underscore, so bizId "crash" yields EVENT_ID followed by "_anomaly_crash".
        mEmasSender = new EmasSender.Builder().context(builder.context)
                .appKey(builder.appKey)
                .appId(builder.appKey + "@android")
                .appVersion(builder.appVersion)
                .appSecret(builder.appSecret)
                .host(builder.host)
                .openHttp(builder.openHttp)
                .channel(builder.channel)
                .businessKey(EVENT_ID + (TextUtils.isEmpty(mBizId) ? "" : ("_" + mBizId)))
                .userNick(builder.userNick)
                .cache(builder.cache)
                .cacheLimitCount(builder.cacheLimitCount)
                .setSendDiskCacheBackground(builder.sendDiskCacheBackground)
                .setMaxSendDiskCacheQueueCount(builder.maxSendDiskCacheQueueCount)
                .build();

    }

    public void setUserNick(String userNick) {
        // Forwards straight to the sender and does not touch this object's own state.
        mEmasSender.setUserNick(userNick);
    }

    /**
     * 上报事件
     *
     * @param event  事件名称
     *
     * @return 是否已提交上报
     */
    public boolean commitEvent(String type, String event) {
        // Returns false without sending anything. A true result only means the event was handed to
        // the sender, not that it was delivered.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(event)) {
            return false;
        }
        String arg2 = buildArg2(event);
        reportEvent(type, arg2);
        return true;
    }

    /**
     * 上报事件
     *
     * @param event  事件名称
     * @param key    附件内容key
     * @param value  附件内容Value，如果是JavaBean 需要是 public 变量，get set方法
     *
     * @return 是否已提交上报
     */
    public boolean commitEvent(String type, String event, String key, Object value) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(event)) {
            return false;
        }

        // An empty key with a non-null value skips this fallback, but append ignores empty keys,
        // so the payload still ends up with an empty bizData.
        if (TextUtils.isEmpty(key) && (value == null)) {
            return commitEvent(type, event);
        }

        String arg2 = buildArg2(event, key, value);
        reportEvent(type, arg2);
        return true;
    }

    /**
     * 上报事件
     *
     * @param event  事件名称
     * @param keyValue    附件内容keyValue，如果是JavaBean 需要是 public 变量，get set方法
     *
     * @return 是否已提交上报
     */
    public boolean commitEvent(String type, String event, Map<String, Object> keyValue) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(event)) {
            return false;
        }

        // A null or empty map gives the same payload as the plain overload.
        if (keyValue == null || keyValue.isEmpty()) {
            return commitEvent(type, event);
        }

        String arg2 = buildArg2(event, keyValue);
        reportEvent(type, arg2);
        return true;
    }

    /**
     * 立刻发送内存缓存的日志
     */
    public void flush() {
        // Sends events held in the sender's memory cache right away instead of waiting for its own
        // schedule.
        mEmasSender.flush();
    }

    private String buildArg2(String event) {
        // append returns early on a null key, so this yields {"event": e, "bizData": {}}.
        return buildArg2(event, null, null);
    }

    private String buildArg2(String event, String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", event);
        JSONObject bizData = new JSONObject();
        // bizData is attached before it is filled; later puts still show up in the output because
        // the same object is referenced.
        jsonObject.put("bizData", bizData);
        append(bizData, key, value);
        return jsonObject.toJSONString();
    }

    private String buildArg2(String event, Map<String, Object> keyValue) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", event);
        JSONObject bizData = new JSONObject();
        jsonObject.put("bizData", bizData);

        // Entries with empty keys are dropped by append. Key order follows the map's iteration
        // order.
        Iterator<String> keys = keyValue.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = keyValue.get(key);
            append(bizData, key, value);
        }
        return jsonObject.toJSONString();
    }

    private void append(JSONObject jsonObject, String key, Object value){
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Each key gets its own nested object, so the value always sits under "value".
        JSONObject json = new JSONObject();
        jsonObject.put(key, json);
        // Numbers and booleans stay JSON primitives, e.g. 5 becomes {"count": {"value": 5}}.
        // Anything else is converted with JSON.toJSON and stored as text, so a bean becomes its
        // JSON string and a null value stays null.
        if (value instanceof Number) {
            json.put("value", value);
        } else if (value instanceof Boolean) {
            json.put("value", value);
        } else {
            //序列化字符串或JavaBean
            Object serialized = JSON.toJSON(value);
            json.put("value", serialized == null ? null : serialized.toString());
        }
    }


    /**
     * Every event carries the biz id and the SDK version in the extra map, and is stamped with the
     * current wall-clock time when it is sent.
     */
    private void reportEvent(String type, String arg2) {
        Map<String, String> argExtMap = new HashMap<String, String>();
        argExtMap.put("_aliyun_biz_id", mBizId);
        argExtMap.put("_aliyun_anomaly_sdk_version", "1.3.0");

        mEmasSender.send(System.currentTimeMillis(), "", EVENT_ID, type, arg2, null, argExtMap);

    }
}
