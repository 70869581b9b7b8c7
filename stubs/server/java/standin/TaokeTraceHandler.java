/*
 * Stand-in for the taoke (affiliate) trace service behind the RPC gateway (target sdktaoketrace).
 * Each trace (taokeTrace: itemId, pid, subPid, unionId, appKey, utdid, userId) is kept, as its
 * JSON, in StandInServers.state("taoke-trace") under the item id; the answer's code is 2, the
 * code the client reads as traced. A trace without item id or pid is refused with code 14.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class TaokeTraceHandler implements RpcGateway.Handler {

    static final String TARGET = "sdktaoketrace";

    @Override
    @SuppressWarnings("unchecked")
    public String handle(JsonObject params, Map<String, String> request) {
        JsonObject trace = params.getAsJsonObject("taokeTrace");
        if (trace == null || !trace.has("itemId") || !trace.has("pid")) {
            return "{\"code\":14,\"message\":\"a trace needs itemId and pid\"}";
        }
        Map<String, Object> state = StandInServers.state("taoke-trace");
        synchronized (state) {
            List<String> traces = (List<String>) state.get(trace.get("itemId").getAsString());
            if (traces == null) {
                traces = new CopyOnWriteArrayList<String>();
                state.put(trace.get("itemId").getAsString(), traces);
            }
            traces.add(trace.toString());
            return "{\"code\":2,\"message\":\"traced\",\"data\":\"" + traces.size() + "\"}";
        }
    }
}
