/*
 * Checks the settings loaders against the settings server started by StandInServers. The server
 * state is seeded first, then NetworkConfigLoader fetches and signs its request with the app
 * secret. The loaded map is saved through FileCacheLoader and read back. A loader using a
 * different secret gets null, both from the cache file and from the server.
 */
package com.alibaba.sdk.android.settingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.settingservice.impl.SettingEntry;
import com.alibaba.sdk.android.settingservice.loader.FileCacheLoader;
import com.alibaba.sdk.android.settingservice.loader.NetworkConfigLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void settingsComeFromTheServerThenFromTheEncryptedCacheAndABadSignIsRefused() throws Exception {
        // The server answers "httpdns" with a ttl of 600, which the loader turns into 600000 (600
        // × 1000, so seconds become milliseconds).
        StandInServers.state("settings").put("httpdns", "{\"ttl\":600,\"conf\":{\"enabled\":\"true\"}}");
        Context context = RuntimeEnvironment.getApplication();
        String appKey = AlibabaSDK.getAppContext().getAppKey();
        String secret = AlibabaSDK.getGlobalProperty("appSecret");
        NetworkConfigLoader network = new NetworkConfigLoader(appKey, "loader-test");
        // Only the authority (host and port) of the configured URI is used, and setUseHttp sends
        // the request as plain HTTP.
        network.setHost(URI.create(AlibabaSDK.getGlobalProperty("host.setting-emas.aliyuncs.com")).getAuthority());
        network.setUseHttp(true);
        network.setAppSecret(secret);
        // "unknown" is requested too, but only "httpdns" comes back, so names the server lacks are
        // left out of the map.
        Map<String, SettingEntry> loaded = network.loadConfigs(context, "httpdns", "unknown");
        assertEquals(Collections.singleton("httpdns"), loaded.keySet());
        assertEquals(600000L, loaded.get("httpdns").ttl);

        FileCacheLoader cache = new FileCacheLoader(appKey, "loader-test");
        cache.setAppSecret(secret);
        // The cache loader uses the same app key, the same "loader-test" name and the same secret
        // as the network loader, so its saved entries keep both the conf and the ttl.
        cache.saveConfigs(context, loaded);
        Map<String, SettingEntry> cached = cache.loadConfigs(context, "httpdns");
        assertEquals("true", cached.get("httpdns").conf.getString("enabled"));
        assertEquals(600000L, cached.get("httpdns").ttl);
        FileCacheLoader wrongKey = new FileCacheLoader(appKey, "loader-test");
        wrongKey.setAppSecret("not-the-secret");
        // Reading the same cache with another secret yields null from loadAll rather than the
        // entries.
        assertNull(wrongKey.loadAll(context));

        network.setAppSecret("not-the-secret");
        // With a secret that doesn't match, loadConfigs returns null instead of a map.
        assertNull(network.loadConfigs(context, "httpdns"));
    }
}
