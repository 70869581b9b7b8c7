package com.alibaba.sdk.android.rpc.model;

import java.util.Map;

/** One call to a service behind the RPC gateway: its target, version and parameters. */
public class RpcRequest {

    public String target;

    public String version;

    public Map<String, Object> params;
}
