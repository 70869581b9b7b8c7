package com.alibaba.sdk.android.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RpcServiceTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void theKernelsRpcServiceReachesTheTargetsHandlerAndAnUnknownTargetGivesNull() throws Exception {
        RpcService rpc = AlibabaSDK.getService(RpcService.class);
        RpcRequest request = new RpcRequest();
        request.target = "taobao-wireless-motu-remote";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceId", "device-1");
        params.put("logFileInfo", Collections.singletonMap("tfsPatch", "http://127.0.0.1:18401/files/none/x.zip"));
        request.params = params;
        JSONObject answer = new JSONObject(rpc.invoke(request));
        assertEquals(false, answer.getBoolean("success"));
        assertEquals("no such log file", answer.getString("errMsg"));

        request.target = "no-such-service";
        assertNull(rpc.invoke(request));
    }
}
