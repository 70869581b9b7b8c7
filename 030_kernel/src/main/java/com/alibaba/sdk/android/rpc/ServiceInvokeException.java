/*
 * Given to onFailed when an answer isn't a JSON object.
 */
package com.alibaba.sdk.android.rpc;

public class ServiceInvokeException extends Exception {

    public ServiceInvokeException(String message, Throwable cause) {
        super(message, cause);
    }
}
