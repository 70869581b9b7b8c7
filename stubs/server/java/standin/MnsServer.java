/*
 * Stand-in for the MNS long-connection server (MNSClient.SERVER_URI_MODEL, ws://<host>/mns) and a
 * plain WebSocket peer, on AndroidAsync's own server at the settings' address "host.mns". Every
 * WebSocket answers pings with pongs. On /mns it reads each control body a client sends (a JSON
 * object naming a "roomId") and puts the client in that room; POST /mns/rooms/<room> delivers its
 * text body as a text frame to every client in that room and answers how many got it. /echo sends
 * each text frame back. POST /pause stops reading from every open socket, as a peer that hangs:
 * no more pongs. The frames received and the count of open sockets are kept in state("websocket").
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MnsServer {

    public static final String HOST = "mns";
    private static final Map<String, Set<WebSocket>> ROOMS = new ConcurrentHashMap<String, Set<WebSocket>>();
    private static final Set<WebSocket> OPEN = ConcurrentHashMap.newKeySet();

    private MnsServer() {
    }

    static void start() {
        AsyncHttpServer server = new AsyncHttpServer();
        server.websocket("/mns", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket socket, AsyncHttpServerRequest request) {
                opened(socket, new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String text) {
                        frames().add(text);
                        JsonObject body = controlBody(text);
                        if (body != null && body.has("roomId")) {
                            room(body.get("roomId").getAsString()).add(socket);
                        }
                    }
                });
            }
        });
        server.websocket("/echo", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket socket, AsyncHttpServerRequest request) {
                opened(socket, new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String text) {
                        frames().add(text);
                        socket.send(text);
                    }
                });
            }
        });
        server.post("/mns/rooms/(.+)", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String message = String.valueOf(request.getBody().get());
                int delivered = 0;
                for (WebSocket socket : room(request.getMatcher().group(1))) {
                    socket.send(message);
                    delivered++;
                }
                response.send(String.valueOf(delivered));
            }
        });
        server.post("/pause", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                for (WebSocket socket : OPEN) {
                    socket.pause();
                }
                response.send(String.valueOf(OPEN.size()));
            }
        });
        try {
            new AsyncServer("standin-mns").listen(InetAddress.getByName("127.0.0.1"),
                    StandInServers.address(HOST).getPort(), server.getListenCallback());
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text frames received, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> frames() {
        Map<String, Object> state = StandInServers.state("websocket");
        synchronized (state) {
            if (!state.containsKey("frames")) {
                state.put("frames", Collections.synchronizedList(new ArrayList<String>()));
            }
            return (List<String>) state.get("frames");
        }
    }

    /** The sockets open now. */
    public static AtomicInteger open() {
        Map<String, Object> state = StandInServers.state("websocket");
        synchronized (state) {
            if (!state.containsKey("open")) {
                state.put("open", new AtomicInteger());
            }
            return (AtomicInteger) state.get("open");
        }
    }

    private static void opened(final WebSocket socket, WebSocket.StringCallback frames) {
        OPEN.add(socket);
        open().incrementAndGet();
        socket.setStringCallback(frames);
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                OPEN.remove(socket);
                for (Set<WebSocket> room : ROOMS.values()) {
                    room.remove(socket);
                }
                open().decrementAndGet();
            }
        });
    }

    private static Set<WebSocket> room(String roomId) {
        return ROOMS.computeIfAbsent(roomId, id -> ConcurrentHashMap.<WebSocket>newKeySet());
    }

    private static JsonObject controlBody(String text) {
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }
}
