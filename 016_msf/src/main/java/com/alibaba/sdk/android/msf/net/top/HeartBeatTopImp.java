/*
 * Sends a heartbeat to the server through the shared RPC service and turns the JSON reply into a
 * ResultSdk. The request DTO goes over as one pretty-printed JSON string. The reply's success,
 * errorCode and errorMessage are copied across, and its "object" field is decoded into a
 * HeartBeatResponseDTO. A null reply or any exception gives TopConstant.RUNERROR with the shared
 * error message.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.HeartBeatRequestDTO;
import com.alibaba.sdk.android.msf.dto.HeartBeatResponseDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IHeartBeat;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 心跳请求接口
 */
public class HeartBeatTopImp implements IHeartBeat {

    /**
     * Log tag, the simple class name "HeartBeatTopImp".
     */
    private String TAG = HeartBeatTopImp.class.getSimpleName();

    /**
     * 发送心跳协议
     * @param req: 心跳DTO
     */
    @Override
    public ResultSdk<HeartBeatResponseDTO> hearBeat(HeartBeatRequestDTO req) {

        // Returned on every path; on the failure paths only errorCode and errorMessage are set and
        // setSuccess is never called.
        ResultSdk<HeartBeatResponseDTO> r = new ResultSdk<HeartBeatResponseDTO>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.HEARTBEAT_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        // The second argument to toJSONString turns on pretty formatting, so the whole DTO travels
        // as one indented JSON string under a single key rather than as separate parameters.
        rpcParams.put("heartBeatRequest", JSON.toJSONString(req,true));
        rpcRequest.params = rpcParams;

        try {
            // The reply comes back as raw JSON text, or null, and is parsed below.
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

                // fastjson maps matching field names onto the DTO; if the reply has no "object"
                // field, the result's object stays null.
                HeartBeatResponseDTO heartBeatResponse = json.getObject("object", HeartBeatResponseDTO.class);
                r.setObject(heartBeatResponse);
            }
        }catch (Exception re) {
            // Failures in the call or in parsing, such as malformed JSON, end here and are
            // reported as RUNERROR instead of being thrown to the caller.
            Log.e(TAG,"",re);
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
            return r;
        }
        return r;
    }
}
