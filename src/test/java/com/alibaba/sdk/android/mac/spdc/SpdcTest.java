/*
 * Checks the accelerating proxy client against local servers. upgradedClient enables the client in
 * Wi-Fi mode with auto degrade off, opens one request to trigger setup, and waits until the origin
 * is in the accelerating domain map and the client status is 3. One test sends a request through
 * the proxy and checks the response, the proxy's forward count and an analytics hit. The other
 * checks that an error domain-list reply parses to null. It also checks that a wrong security
 * token gives the caller the proxy's 403 without the request reaching the origin.
 */
package com.alibaba.sdk.android.mac.spdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.mac.client.OkHttpClient;
import com.alibaba.sdk.android.mac.internal.http.HttpURLConnectionImpl;
import com.ut.mini.UTAnalytics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.CasServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SpdcTest {

    /** An origin that the settings point at this machine: the HTTP DNS stand-in's clock. */
    private static final String ORIGIN = "httpdns.aliyuncs.com";

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
        // The proxy server is set to accelerate ORIGIN through the given host before any client is
        // built.
        CasServer.accelerate(ORIGIN, "httpdns.cas.aliyuncs.com");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** A client whose proxy has been reached and whose domain list has been fetched; no degrade to outside origins. */
    private static SpdcClient upgradedClient() throws Exception {
        SpdcClient client = new SpdcClient();
        client.enableInWIFIMode();
        client.disableAutoDegrade();
        client.setApplicationContext(RuntimeEnvironment.getApplication());
        // This first request only triggers the setup, and its connection is closed right away.
        client.open(new URL("http://" + ORIGIN + "/timestamp")).disconnect();
        // The domain entry and the status arrive asynchronously, so the helper waits up to about
        // five seconds for both.
        await(() -> SpdcConfig.AcceleratingDomainListMap.containsKey(ORIGIN) && OkHttpClient.Status.getStatus() == 3);
        return client;
    }

    @Test
    public void anAcceleratedRequestGoesThroughTheProxy() throws Exception {
        SpdcClient client = upgradedClient();
        int before = CasServer.forwarded(ORIGIN);
        HttpURLConnection connection = client.open(new URL("http://" + ORIGIN + "/timestamp"));
        // A request routed through the proxy shows up as the client's HttpURLConnectionImpl.
        assertTrue(connection instanceof HttpURLConnectionImpl);
        assertEquals(200, connection.getResponseCode());
        long seconds = Long.parseLong(new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine());
        // The origin answers with its clock in seconds, and the check allows 60 seconds of
        // difference from local time.
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 60);
        // Exactly one more forward for ORIGIN shows that this request went through the proxy.
        assertEquals(before + 1, CasServer.forwarded(ORIGIN));
        client.close();

        boolean reported = false;
        // Scans the "aliyun_dpa" tracker's hits for the expected event id; |= keeps any earlier
        // match.
        for (Map<String, String> hit : UTAnalytics.getInstance().getTracker("aliyun_dpa").hits()) {
            reported |= "66681".equals(hit.get("_field_event_id"));
        }
        assertTrue(reported);
    }

    @Test
    public void aRefusedTokenIsTheCallersErrorWithoutDegradeAndAFailedListIsNull() throws Exception {
        // A domain-list reply carrying code 403 parses to null.
        assertNull(SpdcJsonParser.parseReturnHostList("{\"code\":403,\"message\":\"unknown app\"}"));
        SpdcClient client = upgradedClient();
        String token = AlibabaSDK.getGlobalProperty("tds.CAS_TOKEN.securityToken");
        AlibabaSDK.setGlobalProperty("tds.CAS_TOKEN.securityToken", "not-the-token");
        try {
            int before = CasServer.forwarded(ORIGIN);
            HttpURLConnection connection = client.open(new URL("http://" + ORIGIN + "/timestamp"));
            // The 403, with X_ERROR_LOCATION set to "Cas-Proxy", comes from the proxy and is
            // handed to the caller. The unchanged forward count shows the origin was never
            // reached.
            assertEquals(403, connection.getResponseCode());
            assertEquals("Cas-Proxy", connection.getHeaderField(SpdcConfig.X_ERROR_LOCATION));
            assertEquals(before, CasServer.forwarded(ORIGIN));
        } finally {
            // Restores the token and closes the client even when an assertion fails.
            AlibabaSDK.setGlobalProperty("tds.CAS_TOKEN.securityToken", token);
            client.close();
        }
    }
}
