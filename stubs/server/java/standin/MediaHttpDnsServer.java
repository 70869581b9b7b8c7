/*
 * Stand-in for the media SDK's HTTP DNS resolver (QueryHostTask's server address, which the
 * settings point here): GET /d?host=<name> answers {"host":<name>,"ips":[...],"ttl":<seconds>}.
 * It resolves the names a test set with name(...) and the names that the settings point at this
 * machine ("host.<name>") as the address they give (127.0.0.1:<port>: each stand-in listens on a
 * port of its own); any other name gets no ips. No host: 400 {"code":"MissingArgument"}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public final class MediaHttpDnsServer {

    public static final String HOST = "203.0.113.10";

    private MediaHttpDnsServer() {
    }

    static void start() {
        StandInServers.serve(HOST, Collections.<String, HttpHandler>singletonMap("/d", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    resolve(exchange, StandInServers.query(exchange).get("host"));
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            }
        }));
    }

    /** Makes the server answer host with this address (null: as the settings say) and TTL in seconds. */
    public static void name(String host, String ip, int ttl) {
        if (ip == null) {
            StandInServers.state("mediadns.names").remove(host);
        } else {
            StandInServers.state("mediadns.names").put(host, ttl + ";" + ip);
        }
    }

    /** How many resolve requests have named host. */
    public static int requests(String host) {
        Object count = StandInServers.state("mediadns.requests").get(host);
        return count == null ? 0 : (Integer) count;
    }

    private static void resolve(HttpExchange exchange, String host) throws IOException, org.json.JSONException {
        if (host == null || host.isEmpty()) {
            StandInServers.reply(exchange, 400, "application/json", "{\"code\":\"MissingArgument\"}".getBytes("UTF-8"));
            return;
        }
        Map<String, Object> requests = StandInServers.state("mediadns.requests");
        synchronized (requests) {
            requests.put(host, requests(host) + 1);
        }
        Object set = StandInServers.state("mediadns.names").get(host);
        if (set == null && StandInServers.setting("host." + host) != null) {
            URI address = StandInServers.address(host);
            set = "60;" + address.getHost() + ":" + address.getPort();
        }
        JSONArray ips = new JSONArray();
        int ttl = 60;
        if (set != null) {
            String[] parts = ((String) set).split(";", 2);
            ttl = Integer.parseInt(parts[0]);
            ips.put(parts[1]);
        }
        StandInServers.reply(exchange, 200, "application/json",
                new JSONObject().put("host", host).put("ips", ips).put("ttl", ttl).toString().getBytes("UTF-8"));
    }
}
