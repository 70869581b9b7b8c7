/*
 * Stand-in for the EMAS sender of the vendor's analytics SDK (used by 006 analytics and 017 network
 * monitor). It queues each record it is sent and posts the queue as one JSON batch to
 * http(s)://<host>/upload once the queue reaches cacheLimitCount, at once when caching is off, or
 * on flush(). The batch is signed: header X-Emas-Sign = HMAC-SHA1 hex of the body with the app
 * secret, X-Emas-AppKey = the app key. Hosts that the settings map ("host.<name>") are reached at
 * their stand-in. A batch that fails stays queued for the next post; there is no disk cache.
 */
package com.alibaba.sdk.android.emas;

import android.app.Application;
import android.util.Log;

import com.alibaba.sdk.android.util.HttpDNSUtils;
import com.alibaba.wireless.security.open.SecurityGuardManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EmasSender {

    private static final String TAG = "EmasSender";

    public static class Builder {
        private Application context;
        private String appKey;
        private String appId;
        private String appVersion;
        private String appSecret;
        private String host;
        private boolean openHttp;
        private String channel;
        private String businessKey;
        private String userNick;
        private boolean cache = true;
        private int cacheLimitCount = 20;
        /**
         * Both disk-cache settings are only stored and read nowhere in this stub, unlike the SDK's
         * sender, which keeps unsent records on disk and can send that cache in the background.
         */
        private boolean sendDiskCacheBackground;
        private int maxSendDiskCacheQueueCount;

        public Builder context(Application context) {
            this.context = context;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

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

        public Builder businessKey(String businessKey) {
            this.businessKey = businessKey;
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

        public EmasSender build() {
            return new EmasSender(this);
        }
    }

    private final Builder config;
    private volatile String host;
    private volatile boolean http;
    private volatile String userNick;
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EmasSender");
            thread.setDaemon(true);
            return thread;
        }
    });

    private EmasSender(Builder builder) {
        config = builder;
        host = builder.host;
        http = builder.openHttp;
        userNick = builder.userNick;
    }

    public void send(long timestamp, String page, int eventId, String arg1, String arg2, String arg3,
                     Map<String, String> args) {
        JSONObject record = new JSONObject();
        try {
            record.put("timestamp", timestamp);
            record.put("page", page);
            record.put("eventId", eventId);
            record.put("arg1", arg1);
            record.put("arg2", arg2);
            record.put("arg3", arg3);
            record.put("args", args == null ? null : new JSONObject(args));
            record.put("userNick", userNick);
        } catch (Exception e) {
            Log.e(TAG, "bad record", e);
            return;
        }
        boolean post;
        synchronized (queue) {
            queue.add(record);
            post = !config.cache || queue.size() >= config.cacheLimitCount;
        }
        if (post) {
            flush();
        }
    }

    public void flush() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                post();
            }
        });
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public void changeHost(String host) {
        this.host = host;
    }

    public void openHttp(boolean openHttp) {
        this.http = openHttp;
    }

    private void post() {
        List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<JSONObject>(queue);
            queue.clear();
        }
        try {
            JSONObject body = new JSONObject();
            body.put("appKey", config.appKey);
            body.put("appId", config.appId);
            body.put("appVersion", config.appVersion);
            body.put("channel", config.channel);
            body.put("businessKey", config.businessKey);
            body.put("records", new JSONArray(batch));
            byte[] bytes = body.toString().getBytes("UTF-8");
            HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(
                    (http ? "http" : "https") + "://" + host + "/upload", config.context);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Emas-AppKey", String.valueOf(config.appKey));
            connection.setRequestProperty("X-Emas-Sign",
                    SecurityGuardManager.hmacSha1(String.valueOf(config.appSecret), body.toString()));
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("server answered " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "batch of " + batch.size() + " not sent, kept for the next post: " + e);
            synchronized (queue) {
                queue.addAll(0, batch);
            }
        }
    }
}
