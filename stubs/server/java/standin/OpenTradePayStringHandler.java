/*
 * Stand-in for the open trade pay service behind the RPC gateway (target
 * opentrade_buildDirectPayString). For an order that opentrade_createOrderV1 created, and the
 * amount it was created with, it answers with the pay string that the pay SDK takes: the order
 * (out_trade_no), its title, its total in yuan and the time it may wait (it_b_pay).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

final class OpenTradePayStringHandler implements RpcGateway.Handler {

    static final String TARGET = "opentrade_buildDirectPayString";

    @Override
    public String handle(JsonObject params, Map<String, String> request) {
        String orderId = params.has("orderId") ? params.get("orderId").getAsString() : null;
        Object order = orderId == null ? null : StandInServers.state("opentrade-orders").get(orderId);
        if (order == null) {
            return "{\"success\":false,\"errMsg\":\"no such order\"}";
        }
        long amount = (Long) ((Map<?, ?>) order).get("amount");
        if (!params.has("amount") || params.get("amount").getAsLong() != amount) {
            return "{\"success\":false,\"errMsg\":\"the amount is not the order's\"}";
        }
        String payString = "partner=\"" + StandInServers.setting("appKey") + "\"&out_trade_no=\"" + orderId
                + "\"&subject=\"" + ((Map<?, ?>) order).get("itemTitle") + "\"&total_fee=\""
                + String.format("%d.%02d", amount / 100, amount % 100) + "\"&it_b_pay=\""
                + params.get("timeout").getAsString() + "\"";
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("retcode", "0");
        reply.addProperty("result", payString);
        return reply.toString();
    }
}
