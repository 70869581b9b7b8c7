/*
 * Stand-in for the HTTP DNS resolve server (GET /resolve, GET /timestamp). It checks the request
 * the way the client signs it: the federation token of the settings (tds.HTTPDNS_TOKEN.*) for the
 * appid, the access key id and security token, and Authorization = "HTTPDNS <id>:" + Base64
 * HmacSHA1(version + appid + timestamp + hosts + securityToken) with the key secret; a timestamp
 * more than 5 minutes off its clock gets 403 {"code":"RequestTimeTooSkewed"}. It resolves the names
 * a test set with name(...) and the names the settings point at this machine ("host.<name>") as
 * 127.0.0.1; any other name gets no ips.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HttpDnsServer {

    public static final String HOST = "httpdns.aliyuncs.com";
    private static final String TOKEN = "tds.HTTPDNS_TOKEN.";

    private HttpDnsServer() {
    }

    static void start() {
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/resolve", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                resolve(exchange);
            }
        });
        handlers.put("/timestamp", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServers.reply(exchange, 200, "text/plain", String.valueOf(now()).getBytes("UTF-8"));
            }
        });
        StandInServers.serve(HOST, handlers);
    }

    /** Makes the server answer host with these addresses and this TTL in seconds. */
    public static void name(String host, int ttl, String... ips) {
        StandInServers.state("httpdns.names").put(host, ttl + ";" + String.join(",", ips));
    }

    /** How many resolve requests have named host. */
    public static int requests(String host) {
        Object count = StandInServers.state("httpdns.requests").get(host);
        return count == null ? 0 : (Integer) count;
    }

    /** How many resolve requests the server has refused. */
    public static int refused() {
        Object count = StandInServers.state("httpdns").get("refused");
        return count == null ? 0 : (Integer) count;
    }

    /** Sets the server's clock this many seconds ahead of the machine's. */
    public static void skewClock(long seconds) {
        StandInServers.state("httpdns").put("skew", seconds);
    }

    private static long now() {
        Object skew = StandInServers.state("httpdns").get("skew");
        return System.currentTimeMillis() / 1000 + (skew == null ? 0 : (Long) skew);
    }

    private static void resolve(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServers.query(exchange);
        String hosts = String.valueOf(query.get("host"));
        String version = query.get("version");
        String appId = query.get("appid");
        String timestamp = query.get("timestamp");
        String token = StandInServers.setting(TOKEN + "securityToken");
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(StandInServers.setting(TOKEN + "accessKeySecret").getBytes("UTF-8"), "HmacSHA1"));
            expected = "HTTPDNS " + StandInServers.setting(TOKEN + "accessKeyId") + ":" + Base64.getEncoder().encodeToString(
                    mac.doFinal((version + appId + timestamp + hosts + token).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!StandInServers.setting(TOKEN + "appId").equals(appId) || !"1".equals(version)
                || !token.equals(exchange.getRequestHeaders().getFirst("X-HTTPDNS-Security-Token"))
                || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, "InvalidSignature");
            return;
        }
        if (Math.abs(now() - Long.parseLong(timestamp)) > 300) {
            error(exchange, "RequestTimeTooSkewed");
            return;
        }
        JSONArray dns = new JSONArray();
        try {
            for (String host : hosts.split(",")) {
                Map<String, Object> requests = StandInServers.state("httpdns.requests");
                synchronized (requests) {
                    requests.put(host, requests(host) + 1);
                }
                JSONArray ips = new JSONArray();
                int ttl = 60;
                Object set = StandInServers.state("httpdns.names").get(host);
                if (set == null && StandInServers.setting("host." + host) != null) {
                    set = ttl + ";127.0.0.1";
                }
                if (set != null) {
                    String[] parts = ((String) set).split(";", 2);
                    ttl = Integer.parseInt(parts[0]);
                    for (String ip : parts[1].split(",")) {
                        ips.put(new JSONObject().put("ip", ip));
                    }
                }
                dns.put(new JSONObject().put("host", host).put("ttl", ttl).put("ips", ips));
            }
            StandInServers.reply(exchange, 200, "application/json",
                    new JSONObject().put("dns", dns).toString().getBytes("UTF-8"));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void error(HttpExchange exchange, String code) throws IOException {
        Map<String, Object> state = StandInServers.state("httpdns");
        synchronized (state) {
            state.put("refused", refused() + 1);
        }
        StandInServers.reply(exchange, 403, "application/json", ("{\"code\":\"" + code + "\"}").getBytes("UTF-8"));
    }
}
