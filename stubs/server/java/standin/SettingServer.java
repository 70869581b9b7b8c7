/*
 * Stand-in for the remote settings server (POST /api/v1/config). It checks the app id
 * ("<appKey>@android") and the sign, the HMAC-SHA1 with the app's secret of the request's fields
 * in their fixed order, and answers with the configuration it holds for each service asked for:
 * {"data":{"appConf":[{"service","ttl","conf"}]}}. What it holds is in state("settings"):
 * service -> {"ttl":seconds,"conf":{...}} as JSON text. A bad sign gets 403.
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;

public final class SettingServer {

    public static final String HOST = "setting-emas.aliyuncs.com";
    private static final String[] SIGNED = {"appId", "appVersion", "osType", "osVersion", "sdkId", "sdkVersion",
            "service", "timestamp"};

    private SettingServer() {
    }

    static void start() {
        StandInServers.serve(HOST, Collections.<String, HttpHandler>singletonMap("/api/v1/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    config(exchange);
                } catch (Exception e) {
                    StandInServers.reply(exchange, 500, null, new byte[0]);
                }
            }
        }));
    }

    private static void config(HttpExchange exchange) throws Exception {
        JsonObject request = JsonParser.parseString(new String(StandInServers.body(exchange), "UTF-8")).getAsJsonObject();
        StringBuilder signed = new StringBuilder();
        for (String key : SIGNED) {
            signed.append(signed.length() == 0 ? "" : "&").append(key).append('=')
                    .append(request.has(key) ? request.get(key).getAsString() : "");
        }
        String sign = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), signed.toString());
        if (!request.has("sign") || !sign.equals(request.get("sign").getAsString())
                || !(StandInServers.setting("appKey") + "@android").equals(request.get("appId").getAsString())) {
            StandInServers.reply(exchange, 403, "application/json", "{\"message\":\"sign check failed\"}".getBytes("UTF-8"));
            return;
        }
        JsonArray appConf = new JsonArray();
        for (String service : request.get("service").getAsString().split(",")) {
            Object held = StandInServers.state("settings").get(service);
            if (held != null) {
                JsonObject conf = JsonParser.parseString(held.toString()).getAsJsonObject();
                conf.addProperty("service", service);
                appConf.add(conf);
            }
        }
        JsonObject data = new JsonObject();
        data.add("appConf", appConf);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        StandInServers.reply(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }
}
