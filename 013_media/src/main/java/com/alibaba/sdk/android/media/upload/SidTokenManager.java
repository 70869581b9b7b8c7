/*
 * Keeps upload tokens per namespace in a static in-memory map backed by shared preferences, and
 * fetches a new token from the server when one is missing or close to expiry. init loads the
 * stored entries and must run before any other method, because it assigns both the map and the
 * preferences handle. check is the entry point used before uploads. Under a class-wide lock it
 * decides whether a request is needed, makes the request, stores the parsed token through put, and
 * reports every request outcome to UTAgent. Stored values are JSON objects holding a token and an
 * expiration.
 */
package com.alibaba.sdk.android.media.upload;

import android.content.Context;

import com.alibaba.sdk.android.media.ut.UTAgent;
import com.alibaba.sdk.android.media.ut.UTData;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.PreferenceUtils;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * token manager
 */
final class SidTokenManager implements Key {

    /**
     * Refresh margin of 30 × 60 × 1000 = 1,800,000 ms: a token is renewed once its expiry falls
     * within the next 30 minutes.
     */
    private static final long TIME = 30 * 60 * 1000;//请求前先判断是否失效
    private static Map<String, TokenInfo> mTokens;
    private static final String TAG = "TokenManager";
    private static PreferenceUtils mPreferenceUtils;

    public static void init(Context context) {
        mPreferenceUtils = PreferenceUtils.getInstance(context);
        if (mPreferenceUtils == null) {
            MediaLog.e(TAG, " mPreferenceUtils == null ");
            return;
        }
        // Every preference entry is treated as a namespace mapped to token JSON. Entries that fail
        // to parse are deleted from preferences rather than kept.
        Map<String, ?> sharedPreferences = mPreferenceUtils.getPreferences().getAll();
        mTokens = new HashMap<String, TokenInfo>();
        if (sharedPreferences != null) {
            for (Map.Entry<String, ?> entry : sharedPreferences.entrySet()) {
                String key = entry.getKey();
                TokenInfo token = createToken(key, (String) entry.getValue());
                if (token != null) {
                    mTokens.put(key, token);
                } else {
                    mPreferenceUtils.remove(key);
                }
            }
        }
    }

    /**
     * Writes through to both the map and preferences under the token's namespace, replacing any
     * earlier token for it.
     */
    public static void put(TokenInfo token) {
        if (token == null) {
            MediaLog.e(TAG, "put   token== null");
            return;
        }
        mTokens.put(token.namespace, token);
        mPreferenceUtils.commit(token.namespace, getJSONString(token));
    }

    public static void remove(String namespace) {
        if (namespace == null) {
            MediaLog.e(TAG, "remove   namespace== null");
            return;
        }
        mTokens.remove(namespace);
        mPreferenceUtils.remove(namespace);
    }

    public static TokenInfo get(String namespace) {
        if (namespace == null) {
            MediaLog.e(TAG, "get   namespace== null");
            return null;
        }
        return mTokens.get(namespace);
    }

    /**
     * A miss in memory falls back to preferences before deciding. Example: with expire at now + 20
     * minutes, now + 30 minutes is larger, so a request is needed; with expire at now + 40 minutes
     * it is not.
     */
    private static boolean isNeedRequest(String namespace) {
        TokenInfo tokenInfo = mTokens.get(namespace);
        if (tokenInfo == null) {
            tokenInfo = createToken(namespace, mPreferenceUtils.getValue(namespace));
            if (tokenInfo != null) {
                mTokens.put(namespace, tokenInfo);
            }
        }
        return tokenInfo == null || tokenInfo.expire < (System.currentTimeMillis() + TIME);
    }

    public static boolean check(UploadTaskImpl task) {
        String namespace = task.namespace;
        // Holding the class lock across both the check and the request lets one caller refresh a
        // namespace while others wait; the waiting callers then see the new token instead of
        // requesting again.
        synchronized (SidTokenManager.class) {
            if (isNeedRequest(namespace)) {
                UploadFailReason failReason = performRequest(namespace);
                if (failReason != null) {
                    // On failure the task is notified directly, and returning false tells the
                    // caller not to go on.
                    task.onUploadFailed(failReason, true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null on success or the reason for failure. A token is stored only when the HTTP
     * response is OK and its body parses.
     */
    private static UploadFailReason performRequest(String namespace) {
        MediaLog.i(TAG, "Request Token start");
        UploadFailReason failReason = null;
        final String utIdString = UTAgent.sessionID();
        long duration = 0;
        String requestId = null;
        long startTimeStamp = System.currentTimeMillis();
        try {
            final HashMap<String, String> headers = new HashMap<String, String>();
            headers.put(UTAgent.sessionHeader(), utIdString);
            final NetworkResponse response = UploadHttpUtils.token(namespace, headers);
            // If the request throws, duration stays 0 in the report.
            duration = System.currentTimeMillis() - startTimeStamp;
            if (response != null) {
                String strBody = response.getStrBody();
                requestId = NetworkResponse.parseValueFromJson(strBody, "requestId");
                // parseToken runs only for an OK response. A body lacking token or expiration also
                // counts as failure, and the reason keeps the status code and body.
                boolean success = response.isOk() && parseToken(namespace, strBody);
                if (!success) {
                    failReason = new UploadFailReason(response.statusCode, strBody);
                }
            } else {
                failReason = new UploadFailReason("RequestToken no response");
            }
        } catch (Exception e) {
            failReason = new UploadFailReason(e.getMessage());
            MediaLog.printStack(e);
        } finally {
            String message = null;
            int errorCode = 20100;
            if (null == failReason) {
                message = "RequestToken success";
                MediaLog.i(TAG, message);
            } else {
                message = "RequestToken fail";
                MediaLog.e(TAG, message + ":" + failReason.toString());
                errorCode = 20101;
            }

            UTData data = new UTData("token");

            data.putCommonProperties(duration, errorCode, message, startTimeStamp, utIdString);
            data.putTokenProperties(namespace, requestId);

            UTAgent.report(data);
        }
        return failReason;
    }

    /**
     * Parses the server body, stores the token through put and returns true. JSON errors are
     * logged and give false.
     */
    private static boolean parseToken(String namespace, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            TokenInfo info = new TokenInfo(namespace,
                    jsonObject.getString("token"),
                    jsonObject.getLong("expiration")
            );
            put(info);
            return true;
        } catch (JSONException e) {
            MediaLog.printStack(e);
            return false;
        }
    }

    /**
     * Returns null if building the JSON fails.
     */
    public static String getJSONString(TokenInfo info) {
        try {
            JSONObject jObject = new JSONObject();// 建立一个JSON对象
            jObject.put("token", info.token);
            jObject.put("expiration", info.expire);
            return jObject.toString();
        } catch (Exception e) {
            MediaLog.printStack(e);
        }
        return null;
    }

    /**
     * Blank or unparsable JSON yields null, which callers treat as no stored token.
     */
    private static TokenInfo createToken(String namespace, String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            JSONObject jObject = new JSONObject(json);// 转换为JSON对象
            return new TokenInfo(namespace, jObject.getString("token"),
                    jObject.getLong("expiration"));
        } catch (Exception e) {
            MediaLog.printStack(e);
        }
        return null;
    }

    static final class TokenInfo {
        public final String namespace;
        public final String token;
        public final long expire;

        public TokenInfo(String namespace, String token, long expire) {
            this.namespace = namespace;
            this.token = token;
            this.expire = expire;
        }
    }
}
