/*
 * Sends one identify request over the SDK's RPC service and turns the JSON answer into a
 * ResultSdk. The DTO goes as a single serialized parameter, and the call blocks on the caller's
 * thread. Every outcome comes back as a result rather than a throw: no answer, an exception, or a
 * parsed reply.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IIdentify;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 核销接口: the code, the order and the uploaded photos' URLs; 311 means the login has expired
 */
public class IdentifyTopImp implements IIdentify {

    private String TAG = IdentifyTopImp.class.getSimpleName();

    @Override
    public ResultSdk<String> identify(MsfIdentifyDTO midto) {
        // Starts unsuccessful, so both error branches below only need to fill in the code and
        // message.
        ResultSdk<String> r = new ResultSdk<String>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.IDENTIFY_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        // The local image uris are left out of the JSON (serialize=false); the URLs go.
        rpcParams.put("msfIdentifyDTO", JSON.toJSONString(midto,true));
        rpcRequest.params = rpcParams;

        try {
            String rst = MsfComponent.getRpcService().invoke(rpcRequest);
            // No answer at all is reported with the generic run-error code and message.
            if (rst == null) {
                r.setErrorCode(TopConstant.RUNERROR);
                r.setErrorMessage(TopConstant.ERRORMSG);
            } else {
                JSONObject json = JSON.parseObject(rst);
                // Copied field by field from the reply. If success or errorCode is absent,
                // unboxing the null throws, and the catch below reports a run error instead.
                r.setSuccess(json.getBoolean("success"));
                r.setErrorCode(json.getInteger("errorCode"));
                r.setErrorMessage(json.getString("errorMessage"));
                // The object is read as text, whatever JSON type the server put there.
                r.setObject(json.getString("object"));
            }
        }catch (Exception re) {
            Log.e(TAG,"",re);
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
        }
        return r;
    }
}
