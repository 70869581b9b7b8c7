package com.alibaba.sdk.android.openaccount.model;

import com.alibaba.sdk.android.rpc.model.RpcRequest;

/** An RpcRequest to a service of the open platform, sent through the kernel's RpcService. */
public class OpenAccountRpcRequest extends RpcRequest {
}
