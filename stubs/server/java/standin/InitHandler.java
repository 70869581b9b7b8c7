/*
 * Stand-in for the kernel's initialization service behind the RPC gateway (target sdk-init): the
 * request holds each part's parameters under its key, and the answer each part's value under its
 * own. The hot patch part ("hotpatch", the installed patch list) is answered by HotPatchServer's
 * query, under "patch"; no other part asks.
 */
package standin;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.Map;

final class InitHandler implements RpcGateway.Handler {

    static final String TARGET = "sdk-init";

    @Override
    public String handle(JsonObject params, Map<String, String> request) throws Exception {
        JSONObject answer = new JSONObject();
        if (params.has("hotpatch")) {
            answer.put("patch", HotPatchServer.query(new JSONObject(params.get("hotpatch").toString())));
        }
        return answer.toString();
    }
}
