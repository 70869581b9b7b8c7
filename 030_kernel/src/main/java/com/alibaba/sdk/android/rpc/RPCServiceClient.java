/*
 * Runs a ServiceRequest on the kernel's background pool. The request is turned into an RpcRequest
 * and sent with RpcService.invoke, and the answer is sorted into one of three callback outcomes,
 * all on that pool thread.
 */
package com.alibaba.sdk.android.rpc;

import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import org.json.JSONObject;

/** Asynchronous calls to gateway services, over the kernel's RpcService. */
public class RPCServiceClient {

    private final RpcService rpcService;
    private final ExecutorService executorService;

    public RPCServiceClient(RpcService rpcService, ExecutorService executorService) {
        this.rpcService = rpcService;
        this.executorService = executorService;
    }

    public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
        executorService.postTask(new Runnable() {
            @Override
            public void run() {
                RpcRequest rpcRequest = new RpcRequest();
                rpcRequest.target = request.getTarget();
                rpcRequest.version = request.getVersion();
                // This is the request's live parameter map, not a copy, so parameters added before
                // the task runs are sent.
                rpcRequest.params = request.getParameters();
                String answer = rpcService.invoke(rpcRequest);
                if (answer == null) {
                    // A null from invoke goes to networkException, whatever caused it.
                    callback.networkException();
                    return;
                }
                try {
                    // This only checks that the answer parses as a JSON object; a JSON array or an
                    // HTML page goes to onFailed.
                    new JSONObject(answer);
                } catch (Exception e) {
                    callback.onFailed(new ServiceInvokeException("not a JSON answer from " + rpcRequest.target, e));
                    return;
                }
                callback.onSuccess(new ServiceResponse(answer));
            }
        });
    }
}
