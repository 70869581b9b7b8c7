/*
 * Exercises the HTTP DNS service against a local resolver server whose names, TTLs, clock and
 * request counts the test controls. Each case uses fresh host names, so cached answers and counts
 * from other cases can't interfere. The cases cover literal IPs, blocking and non-blocking
 * lookups, the persisted cache, pre-resolution, and serving an expired answer while it is
 * refreshed. They also cover request signing under a skewed server clock and under a wrong secret.
 */
package com.alibaba.sdk.android.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.httpdns.cache.PersistenceStorage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import standin.HttpDnsServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    private static String fresh(String name) {
        // nanoTime yields names such as "a123456789.example.com" that neither the server nor the
        // cache has seen before.
        return name + System.nanoTime() + ".example.com";
    }

    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks up to 100 times with 50 ms pauses, then asserts once more, so a condition that
        // never held fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void resolvesFreshCachedAndLiteralNames() throws Exception {
        final HttpDnsService dns = AlibabaSDK.getService(HttpDnsService.class);
        // An IP literal comes straight back from the non-blocking call.
        assertEquals("10.1.2.3", dns.getIpByHostAsync("10.1.2.3"));
        final String host = fresh("a");
        HttpDnsServer.name(host, 600, "192.0.2.10");

        assertEquals("192.0.2.10", dns.getIpByHost(host));
        assertEquals("192.0.2.10", dns.getIpByHostAsync(host));
        // A single server request shows the non-blocking call after the blocking one was answered
        // from the cache.
        assertEquals(1, HttpDnsServer.requests(host));
        // The persisted copy may be written after the lookup returns, so the test waits for it.
        await(() -> PersistenceStorage.getInstance().read().contains(host));

        final String ahead = fresh("b");
        HttpDnsServer.name(ahead, 600, "192.0.2.11");
        dns.setPreResolvedHosts(new ArrayList<String>(Collections.singletonList(ahead)));
        // Pre-resolution fills the cache in the background. The one server request shows that the
        // non-blocking lookups never asked again.
        await(() -> "192.0.2.11".equals(dns.getIpByHostAsync(ahead)));
        assertEquals(1, HttpDnsServer.requests(ahead));
    }

    @Test
    public void anExpiredResultIsServedWhileItIsRefreshed() throws Exception {
        HttpDnsService dns = AlibabaSDK.getService(HttpDnsService.class);
        String host = fresh("c");
        // A one-second TTL, followed by the 1100 ms sleep, lets this first answer expire.
        HttpDnsServer.name(host, 1, "192.0.2.20");
        assertEquals("192.0.2.20", dns.getIpByHost(host));
        HttpDnsServer.name(host, 600, "192.0.2.21");
        Thread.sleep(1100);

        // The non-blocking call still returns the expired address, while the blocking call that
        // follows gets the new one.
        assertEquals("192.0.2.20", dns.getIpByHostAsync(host));
        assertEquals("192.0.2.21", dns.getIpByHost(host));
    }

    @Test
    public void aSkewedClockIsCalibratedAndABadSignatureRefused() throws Exception {
        final HttpDnsService dns = AlibabaSDK.getService(HttpDnsService.class);
        String host = fresh("d");
        HttpDnsServer.name(host, 600, "192.0.2.30");
        // The finally block puts the server clock back, so later lookups aren't checked against a
        // skewed clock.
        HttpDnsServer.skewClock(3600);
        try {
            assertEquals("192.0.2.30", dns.getIpByHost(host));
        } finally {
            HttpDnsServer.skewClock(0);
        }

        final String refused = fresh("e");
        HttpDnsServer.name(refused, 600, "192.0.2.31");
        final int before = HttpDnsServer.refused();
        String secret = AlibabaSDK.getGlobalProperty("tds.HTTPDNS_TOKEN.accessKeySecret");
        // With the wrong secret the server refuses the request, and the refused counter rises. The
        // finally block restores the real secret whatever happens.
        AlibabaSDK.setGlobalProperty("tds.HTTPDNS_TOKEN.accessKeySecret", "not-the-secret");
        try {
            assertNull(dns.getIpByHostAsync(refused));
            await(() -> HttpDnsServer.refused() > before);
        } finally {
            AlibabaSDK.setGlobalProperty("tds.HTTPDNS_TOKEN.accessKeySecret", secret);
        }
        // Even with the secret restored, the name has no cached answer, and the server counts no
        // answered requests for it.
        assertNull(dns.getIpByHostAsync(refused));
        assertEquals(0, HttpDnsServer.requests(refused));
    }
}
