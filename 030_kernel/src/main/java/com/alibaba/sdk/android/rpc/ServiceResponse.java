package com.alibaba.sdk.android.rpc;

/** A gateway service's answer, a JSON object. */
public class ServiceResponse {

    private final String json;

    public ServiceResponse(String json) {
        this.json = json;
    }

    public String asJSONString() {
        return json;
    }
}
