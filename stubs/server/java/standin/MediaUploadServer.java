/*
 * Stand-in for the media upload server (core.Config.UPLOAD_HOST, upload.media.aliyun.com): server
 * time, SID upload tokens, form upload and block upload (init, upload, complete, cancel), and the
 * stored files served back by their URL (GET /files/<namespace>/<dir>/<name>) with the upload's
 * "meta-<k>" fields as "x-oss-meta-<k>" headers; an unknown file gets 404 with the XML error body
 * of the object store (Code NoSuchKey, Message, RequestId, HostId, Key).
 * - A SID token is issued for a sid that the app's SecurityGuard signed (HMAC-SHA1 of the Base64
 *   sid content with appSecret) for the settings' appKey and that has not expired; it lives an
 *   hour. Uploads send it as "UPLOAD_SID_SG <b64url(token)>" with the policy in "encodedPolicy";
 *   an unknown or expired token gets 400 {"message":"InvalidToken"}.
 * - An AK token is "UPLOAD_AK_TOP " + b64url(appKey + ":" + b64url(policy) + ":" + sign), sign
 *   being the hex HMAC-SHA1 of b64url(policy) with appSecret; an "expiration" in the policy is kept.
 * A test may hold the requests to a path, as a slow network would: "arrived.<path>" and
 * "hold.<path>" in state() (CountDownLatch) are counted down on arrival and awaited.
 * Each part's size and md5 are checked, blocks are kept until complete joins them in order (each
 * eTag, the md5 of its block, checked), and the joined file's md5 is checked too.
 * The Host and X-Media-Session-Id headers of the last request to each API path are kept in state()
 * ("request.<path>", a map).
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MediaUploadServer {

    public static final String HOST = "upload.media.aliyun.com";
    public static final long TOKEN_LIFETIME = 60 * 60 * 1000;
    private static final File STORE = new File(System.getProperty("java.io.tmpdir"), "standin-media");

    private MediaUploadServer() {
    }

    /** Tokens issued ("token.<token>" -> "<namespace> <expiration>") and block uploads begun. */
    public static Map<String, Object> state() {
        return StandInServers.state("media");
    }

    static void start() {
        STORE.mkdirs();
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    api(exchange);
                } catch (Exception e) {
                    error(exchange, 500, "InternalError", e.toString());
                }
            }
        });
        handlers.put("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().getPath().substring("/files/".length());
                File file = new File(STORE, uri);
                if (file.isFile() && file.getCanonicalPath().startsWith(STORE.getCanonicalPath())) {
                    Object metas = state().get("meta." + uri);
                    if (metas != null) {
                        for (Map.Entry<?, ?> meta : ((Map<?, ?>) metas).entrySet()) {
                            exchange.getResponseHeaders().set("x-oss-meta-" + meta.getKey(), (String) meta.getValue());
                        }
                    }
                    StandInServers.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                            + "<Message>The specified key does not exist.</Message><RequestId>" + UUID.randomUUID()
                            + "</RequestId><HostId>" + exchange.getRequestHeaders().getFirst("Host") + "</HostId><Key>"
                            + uri + "</Key></Error>";
                    StandInServers.reply(exchange, 404, "application/xml", xml.getBytes("UTF-8"));
                }
            }
        });
        StandInServers.serve(HOST, handlers);
    }

    private static void api(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> seen = new HashMap<String, String>();
        for (String header : new String[]{"Host", "X-Media-Session-Id"}) {
            seen.put(header, exchange.getRequestHeaders().getFirst(header));
        }
        state().put("request." + path, seen);
        if (path.equals("/api/common/time")) {
            json(exchange, 200, new JSONObject().put("time", System.currentTimeMillis()));
            return;
        }
        if (path.equals("/api/token/newUploadToken")) {
            token(exchange, StandInServers.query(exchange));
            return;
        }
        Map<String, byte[]> form = form(exchange);
        hold(path);
        String namespace = authorize(exchange);
        if (namespace == null) {
            return;
        }
        if (path.equals("/api/proxy/upload")) {
            byte[] content = part(exchange, form, form.get("content"));
            if (content != null) {
                json(exchange, 200, store(exchange, namespace, form, content));
            }
        } else if (path.equals("/api/proxy/blockInit")) {
            byte[] content = part(exchange, form, form.get("content"));
            if (content != null) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                String id = UUID.randomUUID().toString().replace("-", "");
                File dir = new File(STORE, ".blocks/" + uploadId);
                dir.mkdirs();
                Files.write(new File(dir, "1").toPath(), content);
                Map<String, String> upload = new HashMap<String, String>();
                upload.put("id", id);
                upload.put("namespace", namespace);
                upload.put("dir", text(form, "dir"));
                upload.put("name", text(form, "name"));
                for (String key : form.keySet()) {
                    if (key.startsWith("meta-")) {
                        upload.put(key, text(form, key));
                    }
                }
                state().put("upload." + uploadId, upload);
                json(exchange, 200, new JSONObject().put("uploadId", uploadId).put("id", id).put("eTag", md5(content))
                        .put("requestId", UUID.randomUUID().toString()));
            }
        } else if (path.equals("/api/proxy/blockUpload")) {
            File dir = blocks(exchange, form);
            byte[] content = dir == null ? null : part(exchange, form, form.get("content"));
            if (content != null) {
                int partNumber = Integer.parseInt(text(form, "partNumber"));
                Files.write(new File(dir, String.valueOf(partNumber)).toPath(), content);
                json(exchange, 200, new JSONObject().put("eTag", md5(content)));
            }
        } else if (path.equals("/api/proxy/blockComplete")) {
            complete(exchange, form);
        } else if (path.equals("/api/proxy/blockCancel")) {
            File dir = blocks(exchange, form);
            if (dir != null) {
                state().remove("upload." + text(form, "uploadId"));
                for (File f : dir.listFiles()) {
                    f.delete();
                }
                dir.delete();
                json(exchange, 200, new JSONObject().put("requestId", UUID.randomUUID().toString()));
            }
        } else {
            error(exchange, 404, "NotFound", path);
        }
    }

    /**
     * This hold exists only in the stub and lets a test pause requests to one path; the public
     * upload service has no such hook. A held request waits at most 20 seconds, then goes on even
     * if the latch is never released.
     */
    private static void hold(String path) throws InterruptedException {
        Object arrived = state().get("arrived." + path);
        Object hold = state().get("hold." + path);
        if (arrived instanceof CountDownLatch) {
            ((CountDownLatch) arrived).countDown();
        }
        if (hold instanceof CountDownLatch) {
            ((CountDownLatch) hold).await(20, TimeUnit.SECONDS);
        }
    }

    /** A SID token for a sid that SecurityGuard signed for this app and that is still valid. */
    private static void token(HttpExchange exchange, Map<String, String> query) throws Exception {
        String sid = query.get("sid");
        String namespace = query.get("namespace");
        if (sid == null || namespace == null || namespace.isEmpty() || "null".equals(namespace)) {
            error(exchange, 400, "InvalidArgument", "sid and namespace are required");
            return;
        }
        String decoded = new String(Base64.getUrlDecoder().decode(sid), "UTF-8");
        int colon = decoded.lastIndexOf(':');
        String content = colon < 0 ? "" : decoded.substring(0, colon);
        String sign = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"),
                Base64.getUrlEncoder().encodeToString(content.getBytes("UTF-8")));
        JSONObject sidJson = content.startsWith("{") ? new JSONObject(content) : new JSONObject();
        if (!sign.equals(decoded.substring(colon + 1))
                || !StandInServers.setting("appKey").equals(sidJson.optString("appkey"))
                || sidJson.optLong("expiration") < System.currentTimeMillis()) {
            error(exchange, 400, "InvalidSid", "sid refused");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiration = System.currentTimeMillis() + TOKEN_LIFETIME;
        state().put("token." + token, namespace + " " + expiration);
        json(exchange, 200, new JSONObject().put("token", token).put("expiration", expiration)
                .put("requestId", UUID.randomUUID().toString()));
    }

    /** The namespace the request's token allows, or null once a refusal is sent. */
    private static String authorize(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("UPLOAD_SID_SG ")) {
            String token = new String(Base64.getUrlDecoder().decode(auth.substring(14).trim()), "UTF-8");
            Object kept = state().get("token." + token);
            String[] nsAndExpiration = kept == null ? null : ((String) kept).split(" ");
            String policy = exchange.getRequestHeaders().getFirst("encodedPolicy");
            if (nsAndExpiration == null || Long.parseLong(nsAndExpiration[1]) < System.currentTimeMillis()) {
                error(exchange, 400, "InvalidToken", null);
                return null;
            }
            if (policy == null || !nsAndExpiration[0].equals(policy(policy).optString("namespace"))) {
                error(exchange, 400, "InvalidPolicy", "the policy's namespace is not the token's");
                return null;
            }
            return nsAndExpiration[0];
        }
        if (auth != null && auth.startsWith("UPLOAD_AK_TOP ")) {
            String[] fields = new String(Base64.getUrlDecoder().decode(auth.substring(14).trim()), "UTF-8").split(":");
            if (fields.length == 3 && StandInServers.setting("appKey").equals(fields[0])
                    && SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), fields[1]).equals(fields[2])) {
                JSONObject policy = policy(fields[1]);
                if (policy.optLong("expiration", Long.MAX_VALUE) >= System.currentTimeMillis()
                        && !policy.optString("namespace").isEmpty()) {
                    return policy.getString("namespace");
                }
            }
            error(exchange, 400, "InvalidToken", null);
            return null;
        }
        error(exchange, 401, "MissingAuthorization", "no upload token");
        return null;
    }

    private static JSONObject policy(String encoded) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(encoded), "UTF-8"));
    }

    /** The content part when its size and md5 (if sent) match it; else null once refused. */
    private static byte[] part(HttpExchange exchange, Map<String, byte[]> form, byte[] content) throws Exception {
        String size = text(form, "size");
        String md5 = text(form, "md5");
        if (content == null || size == null || Long.parseLong(size) != content.length) {
            error(exchange, 400, "InvalidSize", "size does not match the content");
            return null;
        }
        if (md5 != null && !md5.equals(md5(content))) {
            error(exchange, 400, "InvalidMd5", "md5 does not match the content");
            return null;
        }
        return content;
    }

    /** The blocks folder of the request's block upload, or null once refused. */
    private static File blocks(HttpExchange exchange, Map<String, byte[]> form) throws Exception {
        Object upload = state().get("upload." + text(form, "uploadId"));
        if (upload == null || !((Map<?, ?>) upload).get("id").equals(text(form, "id"))) {
            error(exchange, 404, "NoSuchUpload", "unknown uploadId or id");
            return null;
        }
        return new File(STORE, ".blocks/" + text(form, "uploadId"));
    }

    private static void complete(HttpExchange exchange, Map<String, byte[]> form) throws Exception {
        File dir = blocks(exchange, form);
        if (dir == null) {
            return;
        }
        JSONArray parts = new JSONArray(new String(Base64.getUrlDecoder().decode(text(form, "parts")), "UTF-8"));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            File block = new File(dir, String.valueOf(i + 1));
            if (Integer.parseInt(part.getString("partNumber")) != i + 1 || !block.isFile()
                    || !md5(Files.readAllBytes(block.toPath())).equals(part.getString("eTag"))) {
                error(exchange, 400, "InvalidPart", "part " + (i + 1) + " is missing or its eTag is wrong");
                return;
            }
            whole.write(Files.readAllBytes(block.toPath()));
        }
        String md5 = text(form, "md5");
        if (md5 != null && !md5.equals(md5(whole.toByteArray()))) {
            error(exchange, 400, "InvalidMd5", "md5 does not match the joined file");
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> upload = (Map<String, String>) state().remove("upload." + text(form, "uploadId"));
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        Map<String, byte[]> names = new HashMap<String, byte[]>();
        for (Map.Entry<String, String> entry : upload.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equals("id") && !entry.getKey().equals("namespace")) {
                names.put(entry.getKey(), entry.getValue().getBytes("UTF-8"));
            }
        }
        json(exchange, 200, store(exchange, upload.get("namespace"), names, whole.toByteArray()));
    }

    /** Stores a file at <namespace>/<dir>/<name> and answers with where it is served. */
    private static JSONObject store(HttpExchange exchange, String namespace, Map<String, byte[]> form, byte[] content)
            throws Exception {
        String dir = text(form, "dir") == null ? "/" : text(form, "dir");
        String name = text(form, "name") == null ? UUID.randomUUID().toString() : text(form, "name");
        String uri = (namespace + "/" + dir + "/" + name).replaceAll("/+", "/");
        if (uri.contains("..")) {
            throw new IOException("bad path " + uri);
        }
        File file = new File(STORE, uri);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Map<String, String> metas = new HashMap<String, String>();
        for (String key : form.keySet()) {
            if (key.startsWith("meta-")) {
                metas.put(key.substring(5), text(form, key));
            }
        }
        state().put("meta." + uri, metas);
        return new JSONObject().put("dir", dir).put("name", name).put("uri", uri)
                .put("url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/files/" + uri)
                .put("requestId", UUID.randomUUID().toString()).put("fileSize", content.length)
                .put("fileId", md5(uri.getBytes("UTF-8"))).put("fileModified", file.lastModified())
                .put("mimeType", "application/octet-stream").put("isImage", false);
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> form(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StandInServers.body(exchange);
        if (type == null || !type.contains("boundary=")) {
            return form;
        }
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("UTF-8");
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes("UTF-8"), headersStart);
            String headers = new String(data, headersStart, headersEnd - headersStart, "UTF-8");
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] value = new byte[next - headersEnd - 4];
            System.arraycopy(data, headersEnd + 4, value, 0, value.length);
            form.put(name, value);
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) throws IOException {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, "UTF-8");
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        StandInServers.reply(exchange, status, "application/json", json.toString().getBytes("UTF-8"));
    }

    private static void error(HttpExchange exchange, int status, String message, String detail) throws IOException {
        try {
            json(exchange, status, new JSONObject().put("message", message).put("detail", detail)
                    .put("requestId", UUID.randomUUID().toString()));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
