/*
 * Logs a user in through the shared RPC service and returns the server's verdict as a ResultSdk.
 * The user DTO is sent as pretty-printed JSON, with its identify code also sent under a separate
 * key. The reply's success, errorCode and errorMessage are copied across, and the returned user
 * object is decoded only for error codes 0 and 100001. A null reply or any exception gives
 * TopConstant.RUNERROR with the shared message.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.ILogin;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录接口
 */
public class LoginTopImp implements ILogin {

    private String TAG = LoginTopImp.class.getSimpleName();

    /**
     * 登录协议
     * @param msfUserDTO：用户信息
     */
    @Override
    public ResultSdk<MsfUserDTO> login(MsfUserDTO msfUserDTO) {

        // On the failure paths only errorCode and errorMessage are filled, and the object stays
        // null.
        ResultSdk<MsfUserDTO> r = new ResultSdk<MsfUserDTO>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.LOGIN_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        rpcParams.put("msfUserDTO", JSON.toJSONString(msfUserDTO,true));
        // msfUserDTO must not be null: this line runs before the try, so a null argument throws to
        // the caller instead of becoming RUNERROR.
        rpcParams.put("indentifyCode",msfUserDTO.getIdentifyCode());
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
                // Only codes 0 and 100001 decode the user object; for example, a reply with
                // errorCode 5 keeps its code and message but leaves the object null.
                if(errorCode == 0 || errorCode == 100001){
                    MsfUserDTO msfUser = json.getObject("object", MsfUserDTO.class);
                    r.setObject(msfUser);
                }
            }
        }catch (Exception re) {
            // Logged with the exception, then reported as RUNERROR rather than thrown.
            Log.e(TAG,"",re);
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
            return r;
        }
        return r;
    }
}
