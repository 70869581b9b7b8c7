/*
 * Stand-in for the CAS acceleration proxy (all.cas.aliyuncs.com) and its domain list service behind
 * the RPC gateway (target "aliyun/cas_all_resolve_domain"). /timestamp without an origin host gives
 * the proxy's clock in epoch seconds. Any other request is a proxied one: X-CAS-Token must be the CAS federation
 * token's security token of the settings (tds.CAS_TOKEN.*) and X-CAS-Origin-Host a domain on its
 * list (accelerate(...)), else 403 with "ErrorLocation: Cas-Proxy"; it is then sent on to the
 * origin, which must be a host the settings point at this machine, and its answer relayed. The
 * domain list answers {"code":200,"data":[{domain, casDomain, status, casStatus}]} for the CAS app
 * id, and {"code":403} for any other.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CasServer {

    public static final String HOST = "all.cas.aliyuncs.com";
    static final String TARGET = "aliyun/cas_all_resolve_domain";
    private static final String TOKEN = "tds.CAS_TOKEN.";

    private CasServer() {
    }

    static void start() {
        StandInServers.serve(HOST, Collections.<String, HttpHandler>singletonMap("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestHeaders().getFirst("X-CAS-Origin-Host") == null
                        && "/timestamp".equals(exchange.getRequestURI().getPath())) {
                    StandInServers.reply(exchange, 200, "text/plain",
                            String.valueOf(System.currentTimeMillis() / 1000).getBytes("UTF-8"));
                } else {
                    proxy(exchange);
                }
            }
        }));
    }

    /** Puts domain on the accelerated list, served under casDomain. */
    public static void accelerate(String domain, String casDomain) {
        StandInServers.state("cas.domains").put(domain, casDomain);
    }

    /** How many requests for origin the proxy has sent on. */
    public static int forwarded(String origin) {
        Object n = StandInServers.state("cas.forwarded").get(origin);
        return n == null ? 0 : (Integer) n;
    }

    private static void proxy(HttpExchange exchange) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("X-CAS-Origin-Host");
        if (!StandInServers.setting(TOKEN + "securityToken").equals(exchange.getRequestHeaders().getFirst("X-CAS-Token"))
                || origin == null || !StandInServers.state("cas.domains").containsKey(origin)
                || StandInServers.setting("host." + origin) == null) {
            exchange.getResponseHeaders().set("ErrorLocation", "Cas-Proxy");
            StandInServers.reply(exchange, 403, "text/plain", "CAS refused".getBytes("UTF-8"));
            return;
        }
        byte[] body = StandInServers.body(exchange);
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServers.setting("host." + origin)
                + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()))
                .openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!header.getKey().toLowerCase().startsWith("x-cas-") && !"Host".equalsIgnoreCase(header.getKey())) {
                connection.setRequestProperty(header.getKey(), header.getValue().get(0));
            }
        }
        if (body.length > 0) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
        }
        Map<String, Object> forwarded = StandInServers.state("cas.forwarded");
        synchronized (forwarded) {
            forwarded.put(origin, forwarded(origin) + 1);
        }
        exchange.getResponseHeaders().set("X-Cas-Status", "1");
        StandInServers.reply(exchange, status, connection.getContentType(), answer.toByteArray());
    }

    /** The domain list service behind the RPC gateway. */
    static final class DomainList implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) throws Exception {
            if (!params.has("appId") || !StandInServers.setting(TOKEN + "appId").equals(params.get("appId").getAsString())) {
                return "{\"code\":403,\"message\":\"unknown app\"}";
            }
            JSONArray data = new JSONArray();
            for (Map.Entry<String, Object> e : StandInServers.state("cas.domains").entrySet()) {
                data.put(new JSONObject().put("domain", e.getKey()).put("casDomain", e.getValue())
                        .put("status", 1).put("casStatus", 1));
            }
            return new JSONObject().put("code", 200).put("data", data).toString();
        }
    }
}
