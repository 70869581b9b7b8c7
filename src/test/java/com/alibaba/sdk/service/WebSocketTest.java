package com.alibaba.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alibaba.sdk.client.IWebSocketActionListener;
import com.alibaba.sdk.client.WebSocketAsyncClient;
import com.alibaba.sdk.client.WebSocketCallback;
import com.alibaba.sdk.client.WebSocketConnectOptions;
import com.alibaba.sdk.client.exception.WebSocketException;
import com.alibaba.sdk.client.wire.WebSocketFileMessage;
import com.alibaba.sdk.client.wire.WebSocketPayLoadMessage;
import com.alibaba.sdk.client.wire.WebSocketStringMessage;
import com.alibaba.sdk.mns.MNSClient;
import com.alibaba.sdk.mns.MNSClientImpl;
import com.alibaba.sdk.mns.MnsControlBody;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.MnsServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    private static final String SERVER = "127.0.0.1:" + StandInServers.address(MnsServer.HOST).getPort();
    private Application app;

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    /** The service that bindService hands to the client, as the system would. */
    @Before
    public void bindableService() {
        // WebSocketAndroidClient binds to WebSocketService; registering the binder of a created
        // service lets that bind succeed under Robolectric.
        app = RuntimeEnvironment.getApplication();
        WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class),
                service.onBind(null));
        // Cleared so that frame indexes start at zero in each test.
        MnsServer.frames().clear();
    }

    /** Records what reaches the listener and the callback, in order. */
    static class Events implements IWebSocketActionListener, WebSocketCallback {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

        @Override
        public void onSuccess() {
            // Records which thread delivered the success, so the MNS test can require the main
            // thread.
            queue.add(Looper.getMainLooper().isCurrentThread() ? "success on main" : "success");
        }

        @Override
        public void onFailure(Throwable cause) {
            queue.add(cause);
        }

        @Override
        public void connectionLost(Throwable cause) {
            queue.add(cause);
        }

        @Override
        public void stringMessageArrived(WebSocketStringMessage message) {
            queue.add(message.getContent());
        }

        @Override
        public void payLoadMessageArrived(WebSocketPayLoadMessage message) {
        }

        @Override
        public void fileMessageArrived(WebSocketFileMessage message) {
        }

        @Override
        public void deliveryComplete() {
        }

        /** The next event, running the main looper's work while waiting. */
        Object next() throws InterruptedException {
            // Up to 200 polls of 50 ms, about ten seconds; idling the main looper each round
            // delivers callbacks posted to it.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object event = queue.poll(50, TimeUnit.MILLISECONDS);
                if (event != null) {
                    return event;
                }
            }
            throw new AssertionError("nothing arrived");
        }
    }

    private static WebSocketConnectOptions options(String uri) {
        WebSocketConnectOptions options = new WebSocketConnectOptions();
        options.setServerURI(uri);
        return options;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Same bound as next(), 200 tries 50 ms apart; the final assertTrue checks once more, so a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static String post(String path, String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + SERVER + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.getOutputStream().write(text.getBytes("UTF-8"));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void afterARefusedConnectTheClientConnectsSendsReceivesAndDisconnects() throws Exception {
        // The open-connection count before the test; the end waits for it to return to this value.
        final int open = MnsServer.open().get();
        WebSocketAndroidClient client = new WebSocketAndroidClient(app);
        Events events = new Events();
        // nothing listens on 18059
        client.connect(options("ws://127.0.0.1:18059/echo"), events);
        // A refused connect reaches the listener's onFailure with an exception and leaves the
        // client disconnected, and the same client can connect again.
        assertTrue(events.next() instanceof Exception);
        assertFalse(client.isConnected());

        client.connect(options("ws://" + SERVER + "/echo"), events);
        assertEquals("success", events.next());
        assertTrue(client.isConnected());
        client.setCallback(events);
        client.sendMessage(new WebSocketStringMessage("hello"), null);
        // The /echo path sends each frame back, so "hello" reaches the callback and is also
        // recorded by the server.
        assertEquals("hello", events.next());
        assertEquals("hello", MnsServer.frames().get(0));

        // a message that the sender's thread fails to write loses the connection
        client.sendMessage(new WebSocketStringMessage(null), null);
        // The failure arrives through connectionLost as a WebSocketException, not through the
        // send's listener, which is null here.
        assertTrue(events.next() instanceof WebSocketException);
        assertFalse(client.isConnected());
        // disconnect and close still run after the loss, and the server's count returns to its
        // start value.
        client.disconnect();
        client.close();
        assertFalse(client.isConnected());
        await(() -> MnsServer.open().get() == open);
    }

    @Test
    public void pingsAreAnsweredUntilThePeerHangsThenTheConnectionIsLost() throws Exception {
        WebSocketAndroidClient client = new WebSocketAndroidClient(app);
        Events events = new Events();
        WebSocketConnectOptions options = options("ws://" + SERVER + "/echo");
        // Keep-alive in milliseconds; the alarm checks below expect a 500 ms gap with 100 ms
        // tolerance.
        options.setKeepAliveInterval(500);
        client.connect(options, events);
        assertEquals("success", events.next());
        client.setCallback(events);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // each check comes a keep-alive after the last; the first pings, under a wake lock that its pong releases
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(500, alarm.getTriggerAtMs() - System.currentTimeMillis(), 100);
        // Firing the alarm runs the keep-alive check, which sends a ping under a wake lock; idling
        // lets the main looper do the queued work.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // The pong arrives on another thread and releases the lock later, hence a wait rather than
        // a single check.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(500, alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis(), 100);

        // past the keep-alive, the answered ping counts for nothing outstanding: the check pings again
        Thread.sleep(700);
        assertEquals("1", post("/pause", ""));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The ping just sent is not yet overdue, so the client stays connected.
        assertTrue(client.isConnected());

        // that ping stays unanswered
        Thread.sleep(700);
        // 700 ms later that ping is past the keep-alive with no pong, so this check declares the
        // connection lost.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Object lost = events.next();
        // The loss is reported with the client-timeout reason code.
        assertEquals(WebSocketException.REASON_CODE_CLIENT_TIMEOUT, ((WebSocketException) lost).getReasonCode());
        assertFalse(client.isConnected());
    }

    @Test
    public void theClientRefusesASendWhileDisconnectedAndAConnectWhileConnected() throws Exception {
        WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
        // The plain async client, without the Android service binding, using an alarm ping sender
        // built on a created service.
        WebSocketAsyncClient client = new WebSocketAsyncClient(new AlarmPingSender(service));
        Events events = new Events();
        // A send before connect fails through the given listener with the not-connected reason,
        // rather than by throwing.
        client.sendMessage(new WebSocketStringMessage("early"), events);
        assertEquals(WebSocketException.REASON_CODE_CLIENT_NOT_CONNECTED,
                ((WebSocketException) events.next()).getReasonCode());
        try {
            // Options without a server URI make connect itself throw a NullPointerException.
            client.connect(new WebSocketConnectOptions(), events);
            fail();
        } catch (NullPointerException noServer) {
        }

        client.connect(options("ws://" + SERVER + "/echo"), events);
        assertEquals("success", events.next());
        try {
            // A second connect while connected throws synchronously with the already-connected
            // reason.
            client.connect(options("ws://" + SERVER + "/echo"), events);
            fail();
        } catch (WebSocketException e) {
            assertEquals(WebSocketException.REASON_CODE_CLIENT_CONNECTED, e.getReasonCode());
        }
        client.disconnect();
        // Connecting and disconnecting send no text frames.
        assertTrue(MnsServer.frames().isEmpty());
    }

    @Test
    public void theMnsClientGetsTheMessagesOfTheRoomsItEntered() throws Exception {
        final int open = MnsServer.open().get();
        MNSClientImpl mns = new MNSClientImpl();
        mns.init(app);
        Events listener = new Events();
        Events callback = new Events();
        MnsControlBody connect = new MnsControlBody("connect", "lobby");
        mns.createConnect(options(String.format(MNSClient.SERVER_URI_MODEL, SERVER)), connect, listener, callback);
        // Unlike WebSocketAndroidClient, the MNS client reports success on the main thread.
        assertEquals("success on main", listener.next());
        await(() -> MnsServer.frames().size() == 1);
        // After connecting, the client sends the control body as JSON holding action and roomId.
        assertEquals("{\"action\":\"connect\",\"roomId\":\"lobby\"}", MnsServer.frames().get(0));
        // A post to a room the client has entered reaches the callback as a string message.
        assertEquals("1", post("/mns/rooms/lobby", "welcome"));
        assertEquals("welcome", callback.next());

        // Before enterRoom, a post to live-1 answers "0" and nothing reaches the callback.
        assertEquals("0", post("/mns/rooms/live-1", "before"));
        mns.enterRoom(new MnsControlBody("enterRoom", "live-1"));
        // Waiting for the enterRoom frame keeps the next post from racing it.
        await(() -> MnsServer.frames().size() == 2);
        assertEquals("1", post("/mns/rooms/live-1", "after"));
        assertEquals("after", callback.next());

        // disconnect closes the socket, and the wait below confirms the server's count is back to
        // its start value.
        mns.disconnect();
        await(() -> MnsServer.open().get() == open);
    }
}
