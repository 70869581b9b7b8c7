/*
 * Stand-in for the EMAS analytics collector (POST /upload on adash-emas.cn-hangzhou.aliyuncs.com),
 * which the EMAS sender stand-in posts its batches to. It checks the batch's signature (HMAC-SHA1
 * hex of the body with the app's secret, for the app's key) and keeps every record it accepts, in
 * the order received: records() gives them, each a map of the batch's and the record's fields.
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AnalyticsServer {

    public static final String HOST = "adash-emas.cn-hangzhou.aliyuncs.com";

    private AnalyticsServer() {
    }

    static void start() {
        StandInServers.serve(HOST, Collections.<String, HttpHandler>singletonMap("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        }));
    }

    /** The records received so far, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> records() {
        Map<String, Object> state = StandInServers.state("analytics");
        synchronized (state) {
            Object list = state.get("records");
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
                state.put("records", list);
            }
            return (List<Map<String, String>>) list;
        }
    }

    static void upload(HttpExchange exchange) throws IOException {
        byte[] body = StandInServers.body(exchange);
        String expected;
        try {
            expected = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), new String(body, "UTF-8"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        String appKey = exchange.getRequestHeaders().getFirst("X-Emas-AppKey");
        if (!expected.equals(exchange.getRequestHeaders().getFirst("X-Emas-Sign"))
                || !StandInServers.setting("appKey").equals(appKey)) {
            StandInServers.reply(exchange, 403, "text/plain", "signature check failed".getBytes("UTF-8"));
            return;
        }
        List<Map<String, String>> received = new ArrayList<Map<String, String>>();
        try {
            JSONObject batch = new JSONObject(new String(body, "UTF-8"));
            JSONArray records = batch.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                Map<String, String> fields = new HashMap<String, String>();
                copy(batch, fields);
                fields.remove("records");
                copy(records.getJSONObject(i), fields);
                received.add(fields);
            }
        } catch (Exception e) {
            StandInServers.reply(exchange, 400, "text/plain", e.toString().getBytes("UTF-8"));
            return;
        }
        records().addAll(received);
        StandInServers.reply(exchange, 200, "application/json", "{\"success\":true}".getBytes("UTF-8"));
    }

    private static void copy(JSONObject from, Map<String, String> to) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.opt(key);
            to.put(key, value == JSONObject.NULL ? null : String.valueOf(value));
        }
    }
}
