/*
 * Stand-in for the trade service's pay result query behind the RPC gateway (target
 * QueryPayResult). Each order asked about (orderIdList) is reported paid when a payment for it is
 * kept in StandInServers.state("pay"), where the tests' PayTask payer keeps what it paid, under
 * the trade numbers of the pay string (the ids of the orders it pays); the others are reported
 * not paid.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class QueryPayResultHandler implements RpcGateway.Handler {

    static final String TARGET = "QueryPayResult";

    @Override
    public String handle(JsonObject params, Map<String, String> request) {
        if (!params.has("orderIdList") || !params.get("orderIdList").isJsonArray()) {
            return "{\"success\":false,\"errMsg\":\"no orderIdList\"}";
        }
        Map<String, Object> paid = StandInServers.state("pay");
        JsonArray paySuccessOrders = new JsonArray();
        JsonArray payFailedOrders = new JsonArray();
        for (JsonElement orderId : params.getAsJsonArray("orderIdList")) {
            (paid.containsKey(orderId.getAsString()) ? paySuccessOrders : payFailedOrders).add(orderId.getAsLong());
        }
        JsonObject reply = new JsonObject();
        reply.add("paySuccessOrders", paySuccessOrders);
        reply.add("payFailedOrders", payFailedOrders);
        return reply.toString();
    }
}
