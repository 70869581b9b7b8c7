/*
 * Stand-in for the EMAS host that 017's network monitor is pointed at (changeHost/openHttp, setting
 * host.networkmonitor): POST /api/v1/rule/urlfilter answers the URL filter rules set for the app
 * (setRules) once the request's sign checks out: md5hex("appId=<id>&timestamp=<ms>&" +
 * md5hex(appSecret)), with the settings' appSecret. POST /upload is the analytics collector's
 * (AnalyticsServer), which keeps the reports. GET /echo/... is a plain endpoint for the monitored
 * calls: it answers the request's headers, one "name: value" a line.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NetworkMonitorServer {

    public static final String HOST = "networkmonitor";

    private NetworkMonitorServer() {
    }

    static void start() {
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/api/v1/rule/urlfilter", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    rules(exchange);
                } catch (Exception e) {
                    StandInServers.reply(exchange, 500, null, new byte[0]);
                }
            }
        });
        handlers.put("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                AnalyticsServer.upload(exchange);
            }
        });
        handlers.put("/echo/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        headers.append(header.getKey()).append(": ").append(value).append('\n');
                    }
                }
                StandInServers.reply(exchange, 200, "text/plain", headers.toString().getBytes("UTF-8"));
            }
        });
        StandInServers.serve(HOST, handlers);
    }

    /** Sets the app's rules, as its console would: URL substrings or "/regex/" entries. */
    public static void setRules(String appId, List<String> whiteList, List<String> traceIdList) throws Exception {
        JSONObject data = new JSONObject();
        data.put("whiteList", new JSONArray(whiteList));
        data.put("traceIdList", new JSONArray(traceIdList));
        StandInServers.state("networkmonitor").put(appId, data.toString());
    }

    private static void rules(HttpExchange exchange) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(StandInServers.body(exchange), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String signed = "appId=" + form.get("appId") + "&timestamp=" + form.get("timestamp") + "&"
                + md5Hex(StandInServers.setting("appSecret"));
        Object rules = form.get("appId") == null ? null : StandInServers.state("networkmonitor").get(form.get("appId"));
        JSONObject answer = new JSONObject();
        if (!md5Hex(signed).equals(form.get("sign"))) {
            answer.put("success", false).put("errorCode", "SIGN_ERROR").put("errorMsg", "sign check failed");
        } else if (rules == null) {
            answer.put("success", false).put("errorCode", "APP_NOT_FOUND").put("errorMsg", "no rules for the app");
        } else {
            answer.put("success", true).put("data", new JSONObject(rules.toString()));
        }
        StandInServers.reply(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
