/*
 * Stand-in for the hot patch publishing server, at the settings' host.hotpatch. It holds the
 * published patches (state("hotpatch"): "patch.<group>" -> {version, pri, useSupport, bytes}) and
 * the certificate they are signed under ("cert", PEM). Reached through the RPC gateway (InitHandler):
 * query takes a client's installed patch list and answers the patch response for it:
 * {code:1,data:{expireIn, certVersion, certContent, patchList:[{group,url,version,size,pri,md5,useSupport}]}},
 * listing each held patch that the client lacks at its version, with its MD5 and size; the answer
 * holds for a second, so the client's next alarm asks again. GET /patches/<group>-<version>.apk
 * serves a patch.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HotPatchServer {

    private HotPatchServer() {
    }

    static void start() {
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/patches/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String file = exchange.getRequestURI().getPath().substring("/patches/".length());
                Map<String, Object> patch = patch(file.substring(0, Math.max(0, file.lastIndexOf('-'))));
                if (patch != null && file.equals(patch.get("group") + "-" + patch.get("version") + ".apk")) {
                    StandInServers.reply(exchange, 200, "application/vnd.android.package-archive", (byte[]) patch.get("bytes"));
                } else {
                    StandInServers.reply(exchange, 404, null, new byte[0]);
                }
            }
        });
        StandInServers.serve("hotpatch", handlers);
    }

    /** Publishes a patch: the client gets it at its next query. */
    public static void publish(String group, String version, String pri, byte[] bytes) {
        Map<String, Object> patch = new LinkedHashMap<String, Object>();
        patch.put("group", group);
        patch.put("version", version);
        patch.put("pri", pri);
        patch.put("bytes", bytes);
        StandInServers.state("hotpatch").put("patch." + group, patch);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> patch(String group) {
        return (Map<String, Object>) StandInServers.state("hotpatch").get("patch." + group);
    }

    static JSONObject query(JSONObject installed) throws Exception {
        Map<String, String> versions = new LinkedHashMap<String, String>();
        JSONArray list = installed.optJSONArray("installedPatchList");
        for (int i = 0; list != null && i < list.length(); i++) {
            versions.put(list.getJSONObject(i).getString("group"), list.getJSONObject(i).getString("version"));
        }
        JSONObject data = new JSONObject();
        data.put("expireIn", 1000L);
        Object cert = StandInServers.state("hotpatch").get("cert");
        if (cert != null) {
            data.put("certVersion", Integer.toHexString(cert.hashCode()));
            data.put("certContent", cert);
        }
        JSONArray patchList = new JSONArray();
        for (Map.Entry<String, Object> e : StandInServers.state("hotpatch").entrySet()) {
            if (!e.getKey().startsWith("patch.")) {
                continue;
            }
            Map<?, ?> patch = (Map<?, ?>) e.getValue();
            if (patch.get("version").equals(versions.get(patch.get("group")))) {
                continue;
            }
            byte[] bytes = (byte[]) patch.get("bytes");
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b & 0xff));
            }
            JSONObject item = new JSONObject();
            item.put("group", patch.get("group"));
            item.put("url", StandInServers.address("hotpatch") + "/patches/" + patch.get("group") + "-" + patch.get("version") + ".apk");
            item.put("version", patch.get("version"));
            item.put("size", bytes.length);
            item.put("pri", patch.get("pri"));
            item.put("md5", md5.toString());
            item.put("useSupport", true);
            patchList.put(item);
        }
        data.put("patchList", patchList);
        JSONObject answer = new JSONObject();
        answer.put("code", 1);
        answer.put("data", data);
        return answer;
    }
}
