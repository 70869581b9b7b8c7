/*
 * Stand-in for the open trade order service behind the RPC gateway (target
 * opentrade_createOrderV1). It creates an order for an item and an amount (in cents) and answers
 * with its new id. Orders are kept in StandInServers.state("opentrade-orders") under their id, as
 * maps of what they were created with, for opentrade_buildDirectPayString to read.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class OpenTradeCreateOrderHandler implements RpcGateway.Handler {

    static final String TARGET = "opentrade_createOrderV1";
    private static final long FIRST_ID = 8100001L;

    @Override
    public String handle(JsonObject params, Map<String, String> request) {
        // itemId and amount are required; a request without them fails in the gateway (no reply).
        long itemId = params.get("itemId").getAsLong();
        long amount = params.get("amount").getAsLong();
        if (amount <= 0) {
            return "{\"success\":false,\"errMsg\":\"the amount must be positive\"}";
        }
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("itemId", itemId);
        order.put("amount", amount);
        order.put("itemTitle", params.has("itemTitle") && !params.get("itemTitle").isJsonNull()
                ? params.get("itemTitle").getAsString() : "");
        Map<String, Object> orders = StandInServers.state("opentrade-orders");
        synchronized (orders) {
            long id = FIRST_ID + orders.size();
            orders.put(String.valueOf(id), order);
            return "{\"success\":true,\"retcode\":\"0\",\"result\":" + id + "}";
        }
    }
}
