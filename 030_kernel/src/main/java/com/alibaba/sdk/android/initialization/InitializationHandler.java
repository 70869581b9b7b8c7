package com.alibaba.sdk.android.initialization;

import org.json.JSONObject;

/**
 * A part's share of the kernel's initialization exchange: what it adds to the request (under its
 * key), and what it does with its value of the answer.
 */
public interface InitializationHandler<T> {

    /** 1: to be asked; 3: nothing to ask this time. */
    int getRequestRequirement();

    Object createRequestParameters();

    String getRequestParameterKey();

    String getResponseValueKey();

    int getRequestServiceType();

    void handleResponseError(int errorCode, String errorMsg);

    Object handleResponseValue(JSONObject value);
}
