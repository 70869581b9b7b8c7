/*
 * Exercises the system plugin: which services SystemLifecycleAdapter registers under which plugin
 * settings, how TOP calls report gateway answers and failures, how LocationService reads fixes
 * from the LocationManager or from a registered provider, and how the sign-fail URL handler reacts
 * to each code. Most checks go through AlibabaSDK's global app context. started builds a separate
 * context for each combination of settings. The tests share that global context, so services
 * registered or static fields changed in one test are not undone by the test itself.
 */
package com.alibaba.sdk.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.el.ELResolverProvider;
import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.location.LocationServiceProvider;
import com.alibaba.sdk.android.location.impl.SystemLocationProvider;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.top.TopService;
import com.alibaba.sdk.android.top.impl.TopComponent;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    /**
     * Builds a fresh AppContext with app key "k" and sets each given setting name to "true". It
     * then runs the adapter's start on it, so its services are registered only on this context and
     * not on AlibabaSDK's.
     */
    private static AppContext started(String... config) {
        Map<String, String> values = new HashMap<String, String>();
        for (String key : config) {
            values.put(key, "true");
        }
        AppContext context = new AppContext(RuntimeEnvironment.getApplication(), "k", null, null);
        new SystemLifecycleAdapter().start(context, new PluginContext(new PluginConfigurations(values)));
        return context;
    }

    @Test
    public void thePluginRegistersWhatItsSettingsAllow() {
        AppContext app = AlibabaSDK.getAppContext();
        // getService with a filter map picks the registration whose properties match;
        // "$isv_scope$" = "true" selects a TopComponent.
        assertTrue(app.getService(TopService.class, Collections.singletonMap("$isv_scope$", "true")) instanceof TopComponent);
        assertTrue(app.getService(LocationServiceProvider.class, Collections.singletonMap("location_provider", "native"))
                instanceof SystemLocationProvider);
        assertNotNull(app.getService(LocationService.class));
        // A separate ELResolverProvider is registered for each of the four location keys.
        for (String key : new String[]{"latitude", "longitude", "accuracy", "altitude"}) {
            assertNotNull(app.getService(ELResolverProvider.class, Collections.singletonMap("key", key)));
        }
        assertNotNull(app.getService(SessionService.class));

        // Turning off the native provider removes only LocationServiceProvider; LocationService
        // itself is still registered.
        AppContext noNative = started("disableNativeLocationServiceProvider");
        assertNull(noNative.getService(LocationServiceProvider.class));
        assertNotNull(noNative.getService(LocationService.class));
        // Turning off the location service also drops every EL resolver, while TOP stays
        // registered.
        AppContext noLocation = started("disableLocationService");
        assertNull(noLocation.getService(LocationService.class));
        assertNull(noLocation.getService(ELResolverProvider.class));
        assertNotNull(noLocation.getService(TopService.class));
    }

    @Test
    public void topCallsAreSignedAndCheckedByTheGateway() {
        TopService top = AlibabaSDK.getService(TopService.class);
        Result<String> user = top.invoke(Collections.singletonMap("method", "taobao.user.get"));
        assertTrue(user.isSuccess());
        // data carries the gateway's response body as text, here holding the user id "tester".
        assertTrue(user.data, user.data.contains("\"user_id\":\"tester\""));

        // Gateway errors come back inside data: an unknown method gives code 22, and a null
        // "fields" value gives code 25.
        assertTrue(top.invoke(Collections.singletonMap("method", "taobao.nothing")).data.contains("\"code\":22"));
        Map<String, String> unsent = new HashMap<String, String>();
        unsent.put("method", "taobao.time.get");
        unsent.put("fields", null);
        assertTrue(top.invoke(unsent).data.contains("\"code\":25"));
        // An empty parameter map yields a Result with code 14 and the message "Illegal parameter:
        // params".
        Result<String> empty = top.invoke(new HashMap<String, String>());
        assertEquals(14, empty.code);
        assertEquals("Illegal parameter: params", empty.message);

        // topUrl is a static field; pointing it at a path the gateway answers with 404 gives code
        // 10010, with a message that starts "System exception: HTTP 404".
        SystemContext.topUrl = "http://gw.api.taobao.com/router/none";
        Result<String> failed = top.invoke(Collections.singletonMap("method", "taobao.time.get"));
        assertEquals(10010, failed.code);
        assertTrue(failed.message, failed.message.startsWith("System exception: HTTP 404"));
    }

    @Test
    public void locationIsTheFixTheLocationManagerReports() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = AlibabaSDK.getService(LocationService.class);
        // Before any fix is simulated, both the current and the last known location are null.
        assertNull(service.getCurrentLocation());
        assertNull(service.getLastKnownLocation());

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A fix is simulated on every provider, so whichever provider the service queries has one.
        for (String provider : manager.getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(30.27);
            fix.setLongitude(120.15);
            shadowOf(manager).simulateLocation(fix);
        }
        // Idling the main looper delivers the simulated fixes to any listeners before the reads
        // below.
        ShadowLooper.idleMainLooper();
        assertEquals(30.27, service.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(120.15, service.getLastKnownLocation().getLongitude(), 1e-9);
        // The EL resolver for "longitude" returns the same fix's value, boxed as a Double.
        assertEquals(120.15, (Double) AlibabaSDK.getAppContext().getService(ELResolverProvider.class,
                Collections.singletonMap("key", "longitude")).getValue("longitude"), 1e-9);

        final Location amapFix = new Location("amap");
        amapFix.setLatitude(31.23);
        // This provider's requestSingleLocationUpdate returns null, yet getCurrentLocation returns
        // the exact object from its getLastKnownLocation, so a provider registered with
        // location_provider "amap" is consulted and its last fix used.
        AlibabaSDK.getAppContext().registerService(new Class[]{LocationServiceProvider.class}, new LocationServiceProvider() {
            @Override
            public Location requestSingleLocationUpdate() {
                return null;
            }

            @Override
            public Location getLastKnownLocation() {
                return amapFix;
            }
        }, Collections.singletonMap("location_provider", "amap"));
        assertSame(amapFix, service.getCurrentLocation());
    }

    @Test
    public void theSignFailUrlRefreshesTheSessionOrReloads() {
        // AsyncTasks run inline on the calling thread, so the handler's background work finishes
        // inside handle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = new WebView(activity);
        OverrideURLHandler handler = AlibabaSDK.getService(OverrideURLHandler.class);
        // The trailing code picks the action: "2" only reloads, "1" refreshes the session and then
        // reloads, and "x" does neither.
        String url = "http://login.m.taobao.com/sdk/signfail.htm?code=";
        assertTrue(handler.isURLSupported(url + "2"));

        assertTrue(handler.handle(view, url + "2"));
        assertEquals(1, shadowOf(view).getReloadInvocations());

        SessionService session = AlibabaSDK.getService(SessionService.class);
        String before = session.getSId().data;
        // Code 1 gives a new session id. After idling, the reload count reaches 2 and a TOP user
        // call still succeeds.
        assertTrue(handler.handle(view, url + "1"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(view).getReloadInvocations());
        assertNotEquals(before, session.getSId().data);
        assertTrue(AlibabaSDK.getService(TopService.class)
                .invoke(Collections.singletonMap("method", "taobao.user.get")).data.contains("tester"));

        // An unrecognised code is still reported as handled, but the reload count stays at 2.
        assertTrue(handler.handle(view, url + "x"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(view).getReloadInvocations());
    }
}
