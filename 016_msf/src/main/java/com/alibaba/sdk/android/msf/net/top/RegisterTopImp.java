/*
 * Sends one register request over the SDK's RPC service, blocking on the caller's thread. It maps
 * the JSON reply, a missing reply or any exception onto a ResultSdk. It keeps no reply object, so
 * callers read only success and the error fields.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IRegister;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册接口
 */
public class RegisterTopImp implements IRegister {

    private String TAG = RegisterTopImp.class.getSimpleName();

    /**
     * 注册协议
     * @param msfUserDTO：用户信息 (with the login code it was sent)
     */
    @Override
    public ResultSdk<?> register(MsfUserDTO msfUserDTO) {

        ResultSdk<Object> r = new ResultSdk<Object>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.REGISTER_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        // The user goes as one pretty-printed JSON string parameter.
        rpcParams.put("msfUserDTO", JSON.toJSONString(msfUserDTO,true));
        rpcRequest.params = rpcParams;

        try {
            String rst = MsfComponent.getRpcService().invoke(rpcRequest);
            if (rst == null) {
                r.setErrorCode(TopConstant.RUNERROR);
                r.setErrorMessage(TopConstant.ERRORMSG);
            } else {
                JSONObject json = JSON.parseObject(rst);
                // A reply lacking success or errorCode throws on unboxing and ends in the catch,
                // which reports the generic run error.
                r.setSuccess(json.getBoolean("success"));
                r.setErrorCode(json.getInteger("errorCode"));
                r.setErrorMessage(json.getString("errorMessage"));
            }
        }catch (Exception re) {
            Log.e(TAG,"",re);
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
        }
        return r;
    }
}
