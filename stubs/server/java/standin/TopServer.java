/*
 * Stand-in for the TOP open API gateway (POST /router/rest, a signed form). It checks what a TOP
 * gateway checks: the app key, sign_method=md5 and the signature (MD5 of secret + sorted k1v1k2v2
 * + secret, upper-case hex), the version, and the session token when one is sent (its HMAC with
 * the app's secret, as the sign-in stand-in issues it). It then hands the parameters, with
 * "_user" set to the session's user, to the handler of the named method and answers its JSON, or
 * TOP's error_response. Further methods are added with method(name, handler).
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public final class TopServer {

    public static final String HOST = "gw.api.taobao.com";

    private TopServer() {
    }

    static void start() {
        method("taobao.time.get", p -> "{\"time_get_response\":{\"time\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"}}");
        method("taobao.user.get", p -> p.get("_user") == null ? error(27, "Invalid session")
                : "{\"user_get_response\":{\"user\":{\"user_id\":\"" + p.get("_user") + "\"}}}");
        StandInServers.serve(HOST, Collections.<String, HttpHandler>singletonMap("/router/rest", exchange -> {
            String reply;
            try {
                reply = call(form(new String(StandInServers.body(exchange), "UTF-8")));
            } catch (RuntimeException e) {
                reply = error(15, "Remote service error: " + e);
            }
            StandInServers.reply(exchange, 200, "application/json;charset=UTF-8", reply.getBytes("UTF-8"));
        }));
    }

    /** Adds (or replaces) the handler of a TOP method: parameters in, the JSON reply out. */
    public static void method(String name, Function<Map<String, String>, String> handler) {
        StandInServers.state("top.methods").put(name, handler);
    }

    @SuppressWarnings("unchecked")
    static String call(TreeMap<String, String> params) {
        String sign = params.remove("sign");
        if (!StandInServers.setting("appKey").equals(params.get("app_key"))) {
            return error(29, "Invalid app Key");
        }
        if (!"md5".equals(params.get("sign_method")) || !"2.0".equals(params.get("v"))) {
            return error(31, "Invalid sign_method or version");
        }
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            base.append(entry.getKey()).append(entry.getValue());
        }
        String secret = StandInServers.setting("appSecret");
        try {
            if (sign == null || !sign.equals(SecurityGuardManager.topMd5(secret, base.toString()))) {
                return error(25, "Invalid signature");
            }
            String session = params.get("session");
            if (session != null) {
                int dot = session.lastIndexOf('.');
                if (dot < 0 || !session.substring(dot + 1).equals(SecurityGuardManager.hmacSha1(secret, session.substring(0, dot)))) {
                    return error(27, "Invalid session");
                }
                params.put("_user", session.substring(0, session.indexOf('.')));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Object handler = StandInServers.state("top.methods").get(params.get("method"));
        if (handler == null) {
            return error(22, "Invalid method");
        }
        return ((Function<Map<String, String>, String>) handler).apply(params);
    }

    static String error(int code, String msg) {
        return "{\"error_response\":{\"code\":" + code + ",\"msg\":\"" + msg + "\"}}";
    }

    static TreeMap<String, String> form(String body) throws IOException {
        TreeMap<String, String> params = new TreeMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
