/*
 * Turns a raw RPC JSON reply into a Result, setting its code, message and typed data; both methods
 * apply the same rules and differ only in how the "result" field is read.
 */
package com.alibaba.sdk.android.opentrade.parser;

import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应解析器
 */
public final class ResponseParser {
    /**
     * parse long result
     */
    public static Result<Long> parseLongResult(String rawResponse) {
        // Null or empty input yields null rather than a failure Result, so there is no code for a
        // caller to check.
        if(TextUtils.isEmpty(rawResponse)) {
            return null;
        }

        Result<Long> result = new Result<Long>();
        try {
            JSONObject msg = new JSONObject(rawResponse);
            // A missing "success" key counts as failure, so a reply such as {"result":5} still
            // takes the error branch.
            if(msg.optBoolean("success", false)) {
                result.code = ResultCode.SUCCESS.code;
                result.message = JSONUtils.optString(msg, "retcode");
                // optLong gives 0 when "result" is missing or not numeric, so a success reply with
                // no ID reports order 0.
                result.data = msg.optLong("result");
            } else {
                result.code = ResultCode.SYSTEM_EXCEPTION.code;
                result.message = msg.optString("errMsg", ResultCode.SYSTEM_EXCEPTION.message);
            }
        } catch (JSONException e) {
            result.code = ResultCode.SYSTEM_EXCEPTION.code;
            result.message = "Response Parser Error:" + e.getMessage();
        }

        return result;
    }

    /**
     * parse string result
     */
    public static Result<String> parseStringResult(String rawResponse) {
        if(TextUtils.isEmpty(rawResponse)) {
            return null;
        }

        Result<String> result = new Result<String>();
        try {
            JSONObject msg = new JSONObject(rawResponse);
            if(msg.optBoolean("success", false)) {
                result.code = ResultCode.SUCCESS.code;
                result.message = JSONUtils.optString(msg, "retcode");
                // optString gives an empty string when "result" is missing; the pay step checks
                // for that case.
                result.data = msg.optString("result");
            } else {
                result.code = ResultCode.SYSTEM_EXCEPTION.code;
                result.message = msg.optString("errMsg", ResultCode.SYSTEM_EXCEPTION.message);
            }
        } catch (JSONException e) {
            result.code = ResultCode.SYSTEM_EXCEPTION.code;
            result.message = "Response Parser Error:" + e.getMessage();
        }

        return result;
    }
}
