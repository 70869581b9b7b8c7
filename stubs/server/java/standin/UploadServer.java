/*
 * Stand-in for the segmented upload endpoint (POST /uploadv2.do). It checks the token, which is
 * the HMAC-SHA1 of the signed parameters with the app's secret, writes each segment at its offset,
 * and once the whole file is there answers with the URL where it serves the file back (GET
 * /files/<fileid>/<filename>).
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UploadServer {

    public static final String HOST = "upload.m.taobao.com";
    private static final String[] SIGNED = {"version", "bizcode", "appkey", "t", "utdid", "userid", "fileid",
            "filename", "filesize", "segmentsize"};
    private static final File STORE = new File(System.getProperty("java.io.tmpdir"), "standin-upload");

    private UploadServer() {
    }

    static void start() {
        STORE.mkdirs();
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/uploadv2.do", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        });
        handlers.put("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(STORE, exchange.getRequestURI().getPath().substring("/files/".length()));
                if (file.isFile() && file.getCanonicalPath().startsWith(STORE.getCanonicalPath())) {
                    StandInServers.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    StandInServers.reply(exchange, 404, null, new byte[0]);
                }
            }
        });
        StandInServers.serve(HOST, handlers);
    }

    /** The stored file for a URL that this server handed out, or null. */
    public static File stored(String url) {
        String path = url.substring(url.indexOf("/files/") + "/files/".length());
        File file = new File(STORE, path);
        return file.isFile() ? file : null;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServers.query(exchange);
        byte[] segment = StandInServers.body(exchange);
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < SIGNED.length; i++) {
            String value = params.get(SIGNED[i]);
            input.append(value == null ? "" : value).append(i < SIGNED.length - 1 ? "&" : "");
        }
        String expected;
        try {
            expected = SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), input.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!expected.equals(params.get("token")) || !StandInServers.setting("appKey").equals(params.get("appkey"))) {
            error(exchange, "TOKEN_INVALID", "token check failed");
            return;
        }
        String fileId = params.get("fileid");
        String name = params.get("filename");
        long size = Long.parseLong(params.get("filesize"));
        long offset = Long.parseLong(params.get("offset"));
        if (fileId == null || !fileId.matches("[0-9a-fA-F-]+") || name == null || name.contains("/")
                || offset < 0 || offset + segment.length > size) {
            error(exchange, "PARAM_INVALID", "bad segment");
            return;
        }
        File dir = new File(STORE, fileId);
        dir.mkdirs();
        File file = new File(dir, name);
        long received;
        synchronized (UploadServer.class) {
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                out.seek(offset);
                out.write(segment);
            } finally {
                out.close();
            }
            File progress = new File(dir, ".received");
            received = (progress.exists() ? Long.parseLong(new String(Files.readAllBytes(progress.toPath()), "UTF-8")) : 0)
                    + segment.length;
            Files.write(progress.toPath(), String.valueOf(received).getBytes("UTF-8"));
        }
        exchange.getResponseHeaders().set("X-Error-Code", "SUCCESS");
        if (received >= size) {
            String url = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/files/" + fileId + "/" + name;
            exchange.getResponseHeaders().set("X-Data", URLEncoder.encode(url, "UTF-8"));
        }
        StandInServers.reply(exchange, 200, null, new byte[0]);
    }

    private static void error(HttpExchange exchange, String code, String message) throws IOException {
        exchange.getResponseHeaders().set("X-Error-Code", code);
        exchange.getResponseHeaders().set("X-Error-Msg", URLEncoder.encode(message, "UTF-8"));
        StandInServers.reply(exchange, 200, null, new byte[0]);
    }
}
