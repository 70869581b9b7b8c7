/*
 * Requests a server-generated signature for an identify-code request through the shared RPC
 * service. The request DTO is sent as pretty-printed JSON. The reply's status fields, plus its
 * "object" field read as text, are copied into a ResultSdk<String>. A null reply or any exception
 * gives TopConstant.RUNERROR with the shared message.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.IdentifyCodeReqDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.ISign;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取服务器签名接口
 */

public class SignTopImp implements ISign {

    private String TAG = SignTopImp.class.getSimpleName();

    /**
     * 获取签名协议
     * @param codeReq：在服务端生成签名必要的参数
     */

    @Override
    public ResultSdk<String> sign(IdentifyCodeReqDTO codeReq) {
        // The failure paths set only errorCode and errorMessage, leaving the object null.
        ResultSdk<String> r = new ResultSdk<String>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.SIGN_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        // The whole DTO goes as one pretty-printed JSON string under the single key "codeReq".
        rpcParams.put("codeReq", JSON.toJSONString(codeReq,true));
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
                // getString returns the field as text: if the server puts a JSON object there,
                // fastjson yields its JSON text, and a missing field gives null.
                String object = json.getString("object");

                r.setSuccess(success);
                r.setErrorCode(errorCode);
                r.setErrorMessage(msg);
                r.setObject(object);
            }
        }catch (Exception re) {
            // Unlike the heartbeat and login calls, the exception is not logged; RUNERROR is
            // returned directly.
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
            return r;
        }
        return r;
    }
}
