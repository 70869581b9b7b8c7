/*
 * Asks the server to send a login verification code to a mobile number, passing the number and the
 * code length as plain parameters to the shared RPC service. Only the reply's success, errorCode
 * and errorMessage are copied into the ResultSdk, so no object is returned. A null reply or any
 * exception gives TopConstant.RUNERROR with the shared message.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.ISendLoginCode;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送登录验证码接口
 */
public class SendLonginCodeTopImp implements ISendLoginCode {

    private String TAG = SendLonginCodeTopImp.class.getSimpleName();

    /**
     * 发送登录验证码协议
     * @param moblie：    手机号
     * @param len：验证码位数
     */
    @Override
    public ResultSdk<?> sendlogincode(String moblie, Integer len) {

        // Declared with a wildcard, so callers can read the status fields, but nothing is ever
        // stored as the object.
        ResultSdk<?> r = new ResultSdk<Object>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.SENDLOGINCODE_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        // Unlike the DTO-based calls, both values go into the map as they are rather than as JSON
        // text; a null len is stored as null.
        rpcParams.put("mobile", moblie);
        rpcParams.put("len", len);
        rpcRequest.params = rpcParams;

        try {
            String rst = MsfComponent.getRpcService().invoke(rpcRequest);
            Log.w(TAG, rst);

            if (rst == null) {
                r.setErrorCode(TopConstant.RUNERROR);
                r.setErrorMessage(TopConstant.ERRORMSG);
            } else {
                JSONObject json = JSON.parseObject(rst);
                Boolean success = json.getBoolean("success");
                Integer errorCode = json.getInteger("errorCode");
                String msg = json.getString("errorMessage");

                r.setSuccess(success);
                r.setErrorCode(errorCode);
                r.setErrorMessage(msg);
            }
        }catch (Exception re) {
            // The exception is not logged here; control falls through to the single return below
            // with RUNERROR set.
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
        }
        return r;
    }
}
