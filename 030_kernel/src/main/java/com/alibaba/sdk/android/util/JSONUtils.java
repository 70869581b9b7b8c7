package com.alibaba.sdk.android.util;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;

import org.json.JSONObject;

import java.util.Map;

/** JSON helpers for the replies of the RPC gateway. */
public class JSONUtils {

    /** The string under key, or null when it is absent or JSON null (where optString gives ""). */
    public static String optString(JSONObject object, String key) {
        return object == null || object.isNull(key) ? null : object.optString(key);
    }

    public static JSONObject toJsonObject(Map<String, ?> map) {
        return new JSONObject(map);
    }

    /**
     * A gateway reply as a Result: {"code":..,"message":..,"data":..}, with code 100 (or no code)
     * for success; no reply, or one that is not JSON, is SYSTEM_EXCEPTION.
     */
    public static Result<String> toStringResult(String reply) {
        try {
            JSONObject object = new JSONObject(reply);
            Result<String> result = new Result<String>();
            result.code = object.optInt("code", ResultCode.SUCCESS.code);
            result.message = optString(object, "message");
            result.data = optString(object, "data");
            return result;
        } catch (Exception e) {
            return Result.result(ResultCode.SYSTEM_EXCEPTION.code, ResultCode.SYSTEM_EXCEPTION.message);
        }
    }
}
