/*
 * Checks mobile config loading and the sid cache against the local AMS server, whose state map
 * counts the answers it has sent. The config test loads once from the server. It loads again with
 * the server's package changed and expects the cached copy, with no new server answer. The sid
 * test fetches a sid and checks that repeated calls reuse it. It then moves the stored fetch time
 * back 61 seconds by reflection, so freshSid has to fetch a new sid.
 */
package com.alibaba.sdk.android.mbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.sdk.android.mbase.mconfig.MobileConfig;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfigManager;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfigType;
import com.alibaba.sdk.android.mbase.mconfig.impl.MobileConfigManagerImpl;
import com.alibaba.sdk.android.mbase.msid.SidManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.AmsServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MbaseTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    private static int answered(String what) {
        Object n = AmsServer.state().get(what);
        // A counter the server never set counts as zero answers.
        return n == null ? 0 : (Integer) n;
    }

    @Test
    public void theConfigComesFromTheServerThenFromTheFileCache() {
        int before = answered("config");
        MobileConfig config = new MobileConfigManagerImpl().loadConfig(MobileConfigType.all);
        // A load from scratch costs exactly one server answer.
        assertEquals(before + 1, answered("config"));
        assertEquals(23082328, config.appId);
        assertNotNull(config.deviceId);
        assertNotNull(config.getPublicKeyObj());

        AmsServer.state().put("package", "com.example.another");
        try {
            // The server now has a different package, yet the same deviceId comes back with no new
            // answer counted, so the file cache served this load.
            MobileConfig cached = new MobileConfigManagerImpl().loadConfig(MobileConfigType.all);
            assertEquals(config.deviceId, cached.deviceId);
            assertEquals(before + 1, answered("config"));
        } finally {
            AmsServer.state().remove("package");
        }
    }

    @Test
    public void aSidIsFetchedThenServedFromMemoryAndRefreshedOnceAMinute() throws Exception {
        String sid = SidManager.getSid();
        String deviceId = MobileConfigManager.MOBILE_CONFIG_MANAGER.loadConfig(MobileConfigType.all).deviceId;
        // The expected sid is the server's sid for this device id.
        assertEquals(AmsServer.sid(deviceId), sid);
        int fetched = answered("sid");
        assertEquals(sid, SidManager.getSid());
        assertEquals(sid, SidManager.freshSid());
        // Neither getSid nor freshSid reached the server again.
        assertEquals(fetched, answered("sid"));

        Field last = SidManager.class.getDeclaredField("lastFetchTime");
        last.setAccessible(true);
        // lastFetchTime is a static long read and written with a null receiver. Moving it back
        // 61000 ms makes the last fetch more than a minute old.
        last.setLong(null, last.getLong(null) - 61000);
        String fresh = SidManager.freshSid();
        assertNotEquals(sid, fresh);
        assertEquals(AmsServer.sid(deviceId), fresh);
        // Exactly one extra server fetch produced the new sid.
        assertEquals(fetched + 1, answered("sid"));
    }
}
