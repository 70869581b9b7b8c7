/*
 * Uploads an image, passed in as a string, through the shared RPC service and returns the server's
 * "object" field as text. The string is sent under the key "imgStr", and the reply's status fields
 * are copied into the ResultSdk. A null reply or any exception gives TopConstant.RUNERROR with the
 * shared message.
 */
package com.alibaba.sdk.android.msf.net.top;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IUploadPicture;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.util.HashMap;
import java.util.Map;

public class UploadPicTureTopImp implements IUploadPicture {

    private String TAG = UploadPicTureTopImp.class.getSimpleName();


    @Override
    public ResultSdk<String> uploadPic(String img) {
        // The failure paths leave the object null and set only the error fields.
        ResultSdk<String> r = new ResultSdk<String>();

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.target  = TopConstant.UPLOADIMG_METHOD;
        rpcRequest.version = TopConstant.VESION;

        Map<String,Object> rpcParams = new HashMap<String,Object>();
        // The string is sent unchanged; no JSON encoding or size check is done here.
        rpcParams.put("imgStr", img);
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
                // Read as text; a missing field leaves the result's object null.
                String object = json.getString("object");

                r.setSuccess(success);
                r.setErrorCode(errorCode);
                r.setErrorMessage(msg);
                r.setObject(object);
            }
        }catch (Exception re) {
            // Not logged; the method returns RUNERROR with the shared message.
            r.setErrorCode(TopConstant.RUNERROR);
            r.setErrorMessage(TopConstant.ERRORMSG);
            return r;
        }
        return r;
    }
}
