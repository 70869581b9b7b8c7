/*
 * Stand-in for the media SDK's log push server (media Config.BI_HOST_LOGPUSH,
 * POST /client/log/push): takes the day files sent as parts of one multipart/form-data body, each
 * line of which must be a JSON object, and keeps them by part name (received()); answers
 * {"success":true}, or {"success":false,"message":...} when a body holds no file or a line is not
 * JSON (then nothing of it is kept).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LogPushServer {

    public static final String HOST = "file.tae.taobao.com";

    private LogPushServer() {
    }

    /** The files received, by name, with their text. */
    public static Map<String, Object> received() {
        return StandInServers.state("logpush");
    }

    static void start() {
        StandInServers.serve(HOST, Collections.<String, HttpHandler>singletonMap("/client/log/push", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String refusal = null;
                Map<String, String> files = new HashMap<String, String>();
                for (Map.Entry<String, byte[]> part : MediaUploadServer.form(exchange).entrySet()) {
                    String text = new String(part.getValue(), "UTF-8");
                    for (String line : text.split("\n")) {
                        try {
                            new JSONObject(line);
                        } catch (org.json.JSONException e) {
                            refusal = "line of " + part.getKey() + " is not JSON: " + line;
                        }
                    }
                    files.put(part.getKey(), text);
                }
                refusal = files.isEmpty() ? "no log file" : refusal;
                if (refusal == null) {
                    received().putAll(files);
                }
                String reply = refusal == null ? "{\"success\":true}"
                        : "{\"success\":false,\"message\":" + JSONObject.quote(refusal) + "}";
                StandInServers.reply(exchange, 200, "application/json", reply.getBytes("UTF-8"));
            }
        }));
    }
}
