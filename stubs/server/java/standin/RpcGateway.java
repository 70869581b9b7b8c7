/*
 * Stand-in for the RPC gateway that the kernel's RpcService posts to (the setting "rpc.gateway").
 * It checks the app key and the sign (HMAC-SHA1 with the app's secret of
 * "appKey&target&version&t&params"), then hands the JSON params to the handler registered for
 * the target and answers with what the handler returns. An unknown target gets 404, a bad sign 403.
 *
 * To serve another target, add one line to handlers() below: put("<target>", new YourHandler()).
 * Handlers run in the server's threads; keep what a test must read back in StandInServers.state.
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RpcGateway {

    /** A service behind the gateway: gives the answer body for a request's params. */
    public interface Handler {
        String handle(JsonObject params, Map<String, String> request) throws Exception;
    }

    private static final String[] SIGNED = {"appKey", "target", "version", "t", "params"};

    private RpcGateway() {
    }

    /** The handlers by target: one line per target. */
    private static Map<String, Handler> handlers() {
        Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
        handlers.put(InitHandler.TARGET, new InitHandler());
        handlers.put(MotuRemoteHandler.TARGET, new MotuRemoteHandler());
        handlers.put(OauthLoginHandler.TARGET, new OauthLoginHandler());
        handlers.put(GetOrderUrlHandler.TARGET, new GetOrderUrlHandler());
        handlers.put(TaokeTraceHandler.TARGET, new TaokeTraceHandler());
        handlers.put(TaokeLoginTokenHandler.TARGET, new TaokeLoginTokenHandler());
        handlers.put(QueryPayResultHandler.TARGET, new QueryPayResultHandler());
        handlers.put(OpenTradeCreateOrderHandler.TARGET, new OpenTradeCreateOrderHandler());
        handlers.put(OpenTradePayStringHandler.TARGET, new OpenTradePayStringHandler());
        handlers.put("tmall-msf-sendlogincode", new MsfServer.SendLoginCode());
        handlers.put("tmall-msf-login", new MsfServer.Login());
        handlers.put("tmall-msf-register", new MsfServer.Register());
        handlers.put("tmall-msf-heartbeat", new MsfServer.HeartBeat());
        handlers.put("tmall-msf-identifycode-request", new MsfServer.Sign());
        handlers.put("tmall-msf-img-upload", new MsfServer.UploadImage());
        handlers.put("tmall-msf-android-sdk-new", new MsfServer.Identify());
        handlers.put(CasServer.TARGET, new CasServer.DomainList());
        return handlers;
    }

    static void start() {
        final Map<String, Handler> handlers = handlers();
        URI uri = URI.create(StandInServers.setting("rpc.gateway"));
        StandInServers.serve(uri, Collections.<String, HttpHandler>singletonMap(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange, handlers);
            }
        }));
    }

    private static void dispatch(HttpExchange exchange, Map<String, Handler> handlers) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(StandInServers.body(exchange), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String[] signed = new String[SIGNED.length];
        for (int i = 0; i < SIGNED.length; i++) {
            signed[i] = form.containsKey(SIGNED[i]) ? form.get(SIGNED[i]) : "";
        }
        try {
            String expected = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), String.join("&", signed));
            if (!expected.equals(form.get("sign")) || !StandInServers.setting("appKey").equals(form.get("appKey"))) {
                answer(exchange, 403, "{\"success\":false,\"errMsg\":\"sign check failed\"}");
                return;
            }
            Handler handler = handlers.get(form.get("target"));
            if (handler == null) {
                answer(exchange, 404, "{\"success\":false,\"errMsg\":\"no service for target " + form.get("target") + "\"}");
                return;
            }
            answer(exchange, 200, handler.handle(JsonParser.parseString(form.get("params")).getAsJsonObject(), form));
        } catch (Exception e) {
            answer(exchange, 500, "{\"success\":false,\"errMsg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        StandInServers.reply(exchange, status, "application/json;charset=UTF-8", body.getBytes("UTF-8"));
    }
}
