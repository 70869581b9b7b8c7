package com.alibaba.sdk.android.rpc;

import com.alibaba.sdk.android.rpc.model.RpcRequest;

/** The kernel's RPC call: sends a request to the RPC gateway and gives back its answer, or null. */
public interface RpcService {

    String invoke(RpcRequest request);
}
