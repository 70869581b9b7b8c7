/*
 * Stand-in for the trade server's order service behind the RPC gateway (target GetOrderURL).
 * It builds the H5 confirm-order page for the items it is sent (request.orderItemDTOs, each
 * itemId, quantity and skuId) as the page's buyParam "itemId_quantity_skuId,...", and refuses a
 * request of another app, with no items or with a quantity below 1.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.Map;

final class GetOrderUrlHandler implements RpcGateway.Handler {

    static final String TARGET = "GetOrderURL";
    static final String CONFIRM_PAGE = "http://h5.m.taobao.com/awp/base/order.htm";

    @Override
    public String handle(JsonObject params, Map<String, String> request) throws Exception {
        JsonObject order = params.getAsJsonObject("request");
        if (order == null || !order.has("appKey") || !request.get("appKey").equals(order.get("appKey").getAsString())) {
            return failure("ILLEGAL_APP", "the order is not of the calling app");
        }
        if (!order.has("orderItemDTOs") || order.getAsJsonArray("orderItemDTOs").size() == 0) {
            return failure("NO_ITEMS", "no items to order");
        }
        StringBuilder buyParam = new StringBuilder();
        for (JsonElement element : order.getAsJsonArray("orderItemDTOs")) {
            JsonObject item = element.getAsJsonObject();
            if (!item.has("quantity") || item.get("quantity").getAsInt() < 1) {
                return failure("ILLEGAL_QUANTITY", "item " + item.get("itemId") + " has no quantity");
            }
            buyParam.append(buyParam.length() == 0 ? "" : ",").append(item.get("itemId").getAsLong()).append('_')
                    .append(item.get("quantity").getAsInt()).append('_').append(item.get("skuId").getAsLong());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("confirmPageURL", CONFIRM_PAGE + "?buyParam=" + URLEncoder.encode(buyParam.toString(), "UTF-8"));
        return answer.toString();
    }

    private static String failure(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("errorCode", code);
        answer.addProperty("errorMsg", message);
        return answer.toString();
    }
}
