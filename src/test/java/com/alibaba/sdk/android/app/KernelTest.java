/*
 * Checks kernel start-up and the service registry under Robolectric. One test reads the
 * "AlibabaSDK" log tag for plug-in start messages and compares their order with the
 * comma-separated "plugins" global property. It then checks that the upload service resolves to
 * its component and that the app context wraps the Robolectric application. The other test builds
 * a standalone AppContext and registers two objects under interface types with property maps. It
 * queries them by type and by properties, before and after unregistering one.
 */
package com.alibaba.sdk.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.upload.UploadComponent;
import com.alibaba.sdk.android.upload.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KernelTest {

    @Test
    public void theAppStartsTheListedPluginsInOrder() {
        List<String> started = new ArrayList<String>();
        // Only messages that start with "plug-in started: " count. The name is the first word
        // after that prefix, so "plug-in started: upload 12ms" yields "upload".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlibabaSDK")) {
            if (item.msg.startsWith("plug-in started: ")) {
                started.add(item.msg.substring("plug-in started: ".length()).split(" ")[0]);
            }
        }
        String[] listed = AlibabaSDK.getGlobalProperty("plugins").split(",");
        // Equal counts plus the per-index check below mean the listed plug-ins started in the
        // listed order. Entries are trimmed because the property may hold spaces after its commas.
        assertEquals(listed.length, started.size());
        for (int i = 0; i < listed.length; i++) {
            assertEquals(listed[i].trim(), started.get(i));
        }
        assertTrue(AlibabaSDK.getService(UploadService.class) instanceof UploadComponent);
        assertSame(RuntimeEnvironment.getApplication(), AlibabaSDK.getAppContext().getAndroidContext());
    }

    @Test
    public void servicesAreFoundByTypeAndPropertiesUntilUnregistered() {
        AppContext context = new AppContext(RuntimeEnvironment.getApplication(), "k", null, null);
        Map<String, String> amap = Collections.singletonMap("location_provider", "amap");
        Map<String, String> both = new HashMap<String, String>();
        both.put("location_provider", "native");
        both.put("$isv_scope$", "true");
        // first is registered under two types, so it answers lookups for both CharSequence and
        // Comparable.
        ServiceRegistration first = context.registerService(new Class[]{CharSequence.class, Comparable.class}, "amap-one", amap);
        context.registerService(new Class[]{CharSequence.class}, "native-one", both);

        // With a null filter both registrations match, and the assertion expects the earlier one
        // to win.
        assertEquals("amap-one", context.getService(CharSequence.class, null));
        assertEquals("amap-one", context.getService(Comparable.class));
        assertEquals("native-one", context.getService(CharSequence.class, Collections.singletonMap("location_provider", "native")));
        // amap-one's map has no "$isv_scope$" entry, so only native-one can match a filter
        // carrying both keys.
        assertEquals("native-one", context.getService(CharSequence.class, both));
        assertNull(context.getService(CharSequence.class, Collections.singletonMap("location_provider", "gps")));
        assertNull(context.getService(String.class));

        // Unregistering removes first from both of its types. CharSequence then falls to
        // native-one, and Comparable has no service left.
        context.unregisterService(first);
        assertEquals("native-one", context.getService(CharSequence.class));
        assertNull(context.getService(Comparable.class));
        // native-one carries "$isv_scope$" = "true", so this single-entry filter still finds it.
        assertNotNull(context.getService(CharSequence.class, Collections.singletonMap("$isv_scope$", "true")));
    }
}
