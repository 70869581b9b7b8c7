package com.alibaba.sdk.android.rpc;

/** The outcome of an RPCServiceClient call, given on a background thread. */
public interface ServiceRequestCallback {

    /** The gateway could not be reached or did not answer. */
    void networkException();

    /** The gateway answered with something other than a JSON object. */
    void onFailed(ServiceInvokeException exception);

    void onSuccess(ServiceResponse response);
}
