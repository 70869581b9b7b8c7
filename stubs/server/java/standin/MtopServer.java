/*
 * Stand-in for the mtop API gateway (host api.m.taobao.com): POST /gw/<api>/<version>/ with a
 * form of appKey, t, ttid, uid, data and sign. It checks the app key and the sign (HMAC-SHA1 of
 * "appKey&t&api&v&data" with the app's secret) and answers {"api","v","ret":["CODE::msg"],"data"}.
 * mtop.cybertron.feed.new 3.0 keeps the feed it is sent (data.content, a JSON text holding
 * feedType, topic, title and elements [{type, path, videoPath}]) for the signed-in user, and answers
 * with what it stored, its id, and its share card, whose URL (GET /feed/<id>) serves the feed back.
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the real gateway it imitates, which serves many APIs, this one serves only
 * mtop.cybertron.feed.new 3.0 and answers every other signed call with FAIL_SYS_API_NOT_FOUNDED.
 */
public final class MtopServer {

    public static final String HOST = "api.m.taobao.com";

    private MtopServer() {
    }

    /** The feeds kept, by id, as JSON text. */
    public static Map<String, Object> feeds() {
        return StandInServers.state("mtop.feeds");
    }

    static void start() {
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/gw/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                gateway(exchange);
            }
        });
        handlers.put("/feed/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Object feed = feeds().get(exchange.getRequestURI().getPath().substring("/feed/".length()));
                StandInServers.reply(exchange, feed == null ? 404 : 200, "application/json",
                        feed == null ? new byte[0] : feed.toString().getBytes("UTF-8"));
            }
        });
        StandInServers.serve(HOST, handlers);
    }

    private static void gateway(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String api = path.length > 2 ? path[2] : "";
        String version = path.length > 3 ? path[3] : "";
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(StandInServers.body(exchange), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("api", api);
        answer.addProperty("v", version);
        JsonObject data = new JsonObject();
        String ret;
        String expected;
        try {
            expected = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), form.get("appKey") + "&"
                    + form.get("t") + "&" + api + "&" + version + "&" + form.get("data"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!StandInServers.setting("appKey").equals(form.get("appKey")) || !expected.equals(form.get("sign"))) {
            ret = "FAIL_SYS_ILLEGAL_SIGN::illegal sign";
        } else if ("mtop.cybertron.feed.new".equals(api) && "3.0".equals(version)) {
            ret = newFeed(exchange, form, data);
        } else {
            ret = "FAIL_SYS_API_NOT_FOUNDED::no such API";
        }
        JsonArray retArray = new JsonArray();
        retArray.add(ret);
        answer.add("ret", retArray);
        answer.add("data", data);
        StandInServers.reply(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes("UTF-8"));
    }

    private static String newFeed(HttpExchange exchange, Map<String, String> form, JsonObject data) {
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty()) {
            return "FAIL_SYS_SESSION_EXPIRED::not signed in";
        }
        JsonObject content;
        try {
            content = JsonParser.parseString(JsonParser.parseString(form.get("data")).getAsJsonObject()
                    .get("content").getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            return "FAIL_BIZ_PARAM_ERROR::the feed's content is not JSON";
        }
        JsonArray elements = content.has("elements") ? content.getAsJsonArray("elements") : new JsonArray();
        JsonObject video = null;
        for (JsonElement element : elements) {
            JsonObject item = element.getAsJsonObject();
            if ("video".equals(text(item, "type")) && !text(item, "videoPath").isEmpty() && !text(item, "path").isEmpty()) {
                video = item;
            }
        }
        if (video == null) {
            return "FAIL_BIZ_NO_VIDEO::the feed has no video with a cover";
        }
        if (text(content, "title").length() > 140) {
            return "FAIL_BIZ_TITLE_TOO_LONG::the title is longer than 140 characters";
        }
        String id;
        synchronized (MtopServer.class) {
            id = String.valueOf(feeds().size() + 1);
            content.addProperty("feedId", id);
            content.addProperty("userId", uid);
            feeds().put(id, content.toString());
        }
        JsonObject share = new JsonObject();
        share.addProperty("shareTitle", text(content, "title").isEmpty() ? text(content, "topic") : text(content, "title"));
        share.addProperty("shareDescription", text(content, "topic"));
        share.addProperty("shareCover", text(video, "path"));
        share.addProperty("shareUrl", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/feed/" + id);
        data.addProperty("feedId", id);
        data.add("feed", content);
        data.add("share", share);
        return "SUCCESS::调用成功";
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
