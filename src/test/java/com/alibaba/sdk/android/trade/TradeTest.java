/*
 * Tests the trade plugin's item flows under Robolectric: service registration, item pages in
 * TradeWebViewActivity, the web view's URL filtering, back handling and cookie clearing, and the
 * NativeTaobaoClientActivity relay to the native client package. It also holds Recorder, started,
 * webView, loaded, installTaobaoClient and TTID, which the other trade tests call. Pages are
 * checked by building the web view activity from the started intent and reading the URL its
 * WebView last loaded. defaults clears the static TradeConfigs.defaultItemDetailWebViewType after
 * each test, since one test sets it.
 */
package com.alibaba.sdk.android.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.globaltrade.GlobalItemService;
import com.alibaba.sdk.android.security.SecurityServiceImpl;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.handler.PayOverrideDelegate;
import com.alibaba.sdk.android.trade.impl.PayResultHandler;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.ui.NativeTaobaoClientActivity;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.ui.support.ActivityResultHandler;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.taobao.applink.TBAppLinkSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class TradeTest {

    /**
     * The ttid value that filtered pages must carry, compared only as an opaque string.
     */
    static final String TTID = "VqQ0ZXNhTVsDAE1dJ2yl3rT2";

    /**
     * Records each callback as failure:code or paid, so tests can compare whole lists such as
     * [failure:14, failure:14].
     */
    static class Recorder implements TradeProcessCallback {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onFailure(int code, String message) {
            events.add("failure:" + code);
        }

        @Override
        public void onPaySuccess(TradeResult tradeResult) {
            events.add("paid");
        }
    }

    Activity host;
    Recorder recorder = new Recorder();
    ItemService items;

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Before
    public void host() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        items = AlibabaSDK.getService(ItemService.class);
    }

    @After
    public void defaults() {
        // Without this reset, the taobaoH5 default set in one test would change item pages opened
        // by later tests.
        TradeConfigs.defaultItemDetailWebViewType = null;
    }

    /** The next activity host starts, waiting for the call's background task. */
    static Intent started(Activity host) throws InterruptedException {
        // Idles the main looper before each check so callbacks posted by the background task can
        // run. After 500 tries of 10 ms, about five seconds, it returns null, and callers then
        // fail on the null intent.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(host).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Uses the same polling as started, but waits for the first Recorder event instead of an
     * intent.
     */
    List<String> events() throws InterruptedException {
        for (int i = 0; i < 500 && recorder.events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return recorder.events;
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last URL the shadow WebView was told to load, including any parameters the
     * activity appended.
     */
    static String loaded(Activity page) {
        return shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Adding a PackageInfo named com.taobao.taobao to the shadow package manager is what the tests
     * rely on for the client to count as installed.
     */
    static void installTaobaoClient() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.taobao.taobao";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void thePluginRegistersItsServicesHandlersAndAppLink() {
        AppContext context = AlibabaSDK.getAppContext();
        // Each service is looked up with the $isv_scope$ filter and must be found.
        Map<String, String> isv = Collections.singletonMap("$isv_scope$", "true");
        for (Class<?> type : new Class[]{TradeService.class, OrderService.class, CartService.class, ItemService.class, ShopService.class,
                PromotionService.class, GlobalItemService.class}) {
            assertNotNull(type.getName(), context.getService(type, isv));
        }
        // Request code key 4 must resolve to PayResultHandler.
        assertTrue(context.getService(ActivityResultHandler.class, Collections.singletonMap("requestCodeKey", "4")) instanceof PayResultHandler);
        boolean payDelegate = false;
        for (OverrideURLHandler handler : context.getServices(OverrideURLHandler.class)) {
            payDelegate |= handler instanceof PayOverrideDelegate;
        }
        assertTrue(payDelegate);
        // The plugin also sets the app-link SDK's back URL, built from app key 23082328, and its
        // source bc.
        assertEquals("alisdk://23082328.nativetaobao/handleraction", TBAppLinkSDK.getInstance().sOpenParam.mBackUrl);
        assertEquals("bc", TBAppLinkSDK.getInstance().sOpenParam.mSource);
    }

    @Test
    public void anItemByIdOpensInTheTradeWebViewWithTheFiltersParameters() throws Exception {
        Map<String, String> exParams = new HashMap<String, String>();
        exParams.put("isv_code", "isv7");
        // Type 1 opens the snapshot item page. isv_code is missing from the intent URL but appears
        // on the loaded URL.
        items.showItemDetailByItemId(host, recorder, null, 1234L, 1, exParams);

        Intent intent = started(host);
        assertEquals(TradeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://h5.m.taobao.com/cm/snap/index.html?id=1234", intent.getStringExtra("url"));
        Uri page = Uri.parse(loaded(Robolectric.buildActivity(TradeWebViewActivity.class, intent).setup().get()));
        assertEquals("/cm/snap/index.html", page.getPath());
        assertEquals("1234", page.getQueryParameter("id"));
        assertEquals(TTID, page.getQueryParameter("ttid"));
        assertEquals("1-23082328", page.getQueryParameter("umpChannel"));
        assertEquals("1-23082328", page.getQueryParameter("u_channel"));
        assertEquals("isv7", page.getQueryParameter("isv_code"));
    }

    @Test
    public void anOpenItemIdIsDecodedAndTheTmallPageOpens() throws Exception {
        // The open item id is made by AES-encrypting 5678 with the SDK's security key and
        // OPEN_ITEM_ID_KEY, then encoding it as URL-safe Base64 with no line wraps.
        byte[] sealed = SecurityGuardManager.aes(Cipher.ENCRYPT_MODE, AlibabaSDK.getGlobalProperty("securityKey"),
                SecurityServiceImpl.OPEN_ITEM_ID_KEY, "5678".getBytes("UTF-8"));
        // With the default view type set, type 2 opens the detail page for the decoded id 5678.
        TradeConfigs.defaultItemDetailWebViewType = "taobaoH5";
        items.showItemDetailByOpenItemId(host, recorder, null, Base64.encodeToString(sealed, Base64.URL_SAFE | Base64.NO_WRAP), 2, null);

        Intent intent = started(host);
        assertEquals("http://detail.m.tmall.com/item.htm?id=5678", intent.getStringExtra("url"));
        Uri page = Uri.parse(loaded(Robolectric.buildActivity(TradeWebViewActivity.class, intent).setup().get()));
        assertEquals(TTID, page.getQueryParameter("ttid"));
        assertEquals("1-23082328", page.getQueryParameter("umpChannel"));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void missingOrUnknownIdsFailWithTheCodesError() throws Exception {
        // An empty open id and a taoke call with null taoke params both fail synchronously with
        // code 14, so no polling is needed.
        items.showItemDetailByOpenItemId(host, recorder, null, "", 0, null);
        items.showTaokeItemDetailByItemId(host, recorder, null, 1L, 0, null, null);
        assertEquals("[failure:14, failure:14]", recorder.events.toString());

        recorder.events.clear();
        // A non-empty id that can't be decoded fails later, so events polls for the failure, and
        // no page starts.
        items.showItemDetailByOpenItemId(host, recorder, null, "not*an*open*id", 0, null);
        assertEquals("[failure:14]", events().toString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void showPageMapsItsAliasAndLeavesTheUrlAlone() throws Exception {
        // showPage maps the cart alias, tags the intent with caller showPage and starts it for a
        // result with request code 3.
        items.showPage(host, recorder, null, "cart");

        Intent intent = started(host);
        assertEquals("showPage", intent.getStringExtra("caller"));
        assertEquals(3, shadowOf(host).getNextStartedActivityForResult().requestCode);
        ActivityController<TradeWebViewActivity> page = Robolectric.buildActivity(TradeWebViewActivity.class, intent).setup();
        assertEquals("http://h5.m.taobao.com/awp/base/bag.htm", loaded(page.get()));

        // A page opened through showPage keeps its cookies on destroy, unlike the item page in the
        // next test.
        CookieManager.getInstance().setCookie("http://h5.m.taobao.com", "cart=1");
        page.destroy();
        assertEquals("cart=1", CookieManager.getInstance().getCookie("http://h5.m.taobao.com"));
    }

    @Test
    public void aFilteredLinkCarriesEachAddedParameterOnce() throws Exception {
        // The simulated GPS fix supplies the coordinates the filter is expected to add to map
        // pages.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        items.showItemDetailByItemId(host, recorder, null, 42L, 1, null);
        TradeWebViewActivity page = Robolectric.buildActivity(TradeWebViewActivity.class, started(host)).setup().get();
        WebView view = webView(page.getWindow().getDecorView());

        // Map-list URLs are overridden and reloaded with lat and lng. getQueryParameters checks
        // that each appears exactly once.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://h5.m.taobao.com/place-map/map-list.html?shop=7"));
        Uri map = Uri.parse(loaded(page));
        assertEquals(Collections.singletonList("30.27"), map.getQueryParameters("lat"));
        assertEquals(Collections.singletonList("120.15"), map.getQueryParameters("lng"));
    }

    @Test
    public void theTradeWebViewFiltersNavigationReportsBackAndClearsCookies() throws Exception {
        items.showItemDetailByItemId(host, recorder, null, 42L, 1, null);
        ActivityController<TradeWebViewActivity> controller = Robolectric.buildActivity(TradeWebViewActivity.class, started(host)).setup();
        TradeWebViewActivity page = controller.get();
        WebView view = webView(page.getWindow().getDecorView());

        // A taobao: scheme URL is consumed. A buy-page URL is reloaded with ttid and u_channel
        // added.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "taobao://item.taobao.com/item.htm?id=42"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://h5.m.taobao.com/awp/base/buy.htm?id=42"));
        Uri buy = Uri.parse(loaded(page));
        assertEquals("/awp/base/buy.htm", buy.getPath());
        assertEquals(TTID, buy.getQueryParameter("ttid"));
        assertEquals("1-23082328", buy.getQueryParameter("u_channel"));
        // A foreign URL is not overridden until an OverrideURLHandler claiming it is registered.
        // The live page then routes the URL to that handler, so the client consults registered
        // handlers on each load.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/a"));
        final List<String> taken = new ArrayList<String>();
        AlibabaSDK.getAppContext().registerService(new Class[]{OverrideURLHandler.class}, new OverrideURLHandler() {
            @Override
            public boolean isURLSupported(String url) {
                return url.startsWith("http://example.org/");
            }

            @Override
            public boolean handle(WebView webView, String url) {
                return taken.add(url);
            }
        }, null);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/a"));
        assertEquals("[http://example.org/a]", taken.toString());

        // Pressing back reports failure 806 and finishes the page.
        page.onBackPressed();
        assertEquals("[failure:806]", recorder.events.toString());
        assertTrue(page.isFinishing());
        CookieManager.getInstance().setCookie("http://h5.m.taobao.com", "cart=1");
        // Destroying the item page clears the cookie set just before.
        controller.destroy();
        assertNull(CookieManager.getInstance().getCookie("http://h5.m.taobao.com"));
    }

    @Test
    public void aGatewayThatCanNotBeReachedSwitchesTheItemPageToTheNativeClient() throws Exception {
        installTaobaoClient();
        // itemDetailViewType taobaoH5 in the extras selects the core detail page even though the
        // client is installed.
        Map<String, String> exParams = Collections.singletonMap("itemDetailViewType", "taobaoH5");
        items.showItemDetailByItemId(host, recorder, null, 77L, 1, exParams);
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=77", started(host).getStringExtra("url"));

        // the gateway can't be reached: the failed taoke trace switches the item page mode
        AlibabaSDK.setGlobalProperty("rpc.gateway", "http://127.0.0.1:1/gateway.do");
        TaokeParams taoke = new TaokeParams();
        taoke.pid = "mm_1_2_3";
        items.showTaokeItemDetailByItemId(host, recorder, null, 78L, 1, exParams, taoke);
        started(host);
        // Waits up to about five seconds for the trade property TRADE_DETAIL_MODE to become
        // taobaoNative after the failed trace.
        for (int i = 0; i < 500 && !"taobaoNative".equals(AlibabaSDK.getProperty("trade", "TRADE_DETAIL_MODE")); i++) {
            Thread.sleep(10);
        }
        // The same call that opened the H5 page now goes to the relay, with action showItem and
        // the id under trade_itemId.
        items.showItemDetailByItemId(host, recorder, null, 77L, 1, exParams);
        Intent intent = started(host);
        assertEquals(NativeTaobaoClientActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("showItem", intent.getStringExtra("actionName"));
        assertEquals("77", ((Map<?, ?>) intent.getSerializableExtra("actionParameters")).get("trade_itemId"));
    }

    @Test
    public void withoutTheNativeClientTheRelayCloses() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("trade_itemId", "88");
        Intent intent = new Intent(host, NativeTaobaoClientActivity.class).putExtra("actionName", "showItem")
                .putExtra("actionParameters", (Serializable) params);
        // Without the package installed, the relay starts nothing and finishes.
        ActivityController<NativeTaobaoClientActivity> relay = Robolectric.buildActivity(NativeTaobaoClientActivity.class, intent).setup();

        assertNull(shadowOf(relay.get()).getNextStartedActivity());
        assertTrue(relay.get().isFinishing());
    }

    @Test
    public void theNativeClientOpensTheItemAndItsBackUrlEndsTheRelay() {
        installTaobaoClient();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("trade_itemId", "88");
        params.put("pid", "mm_1_2_3");
        params.put("source", "bc");
        Intent intent = new Intent(host, NativeTaobaoClientActivity.class).putExtra("actionName", "showItem")
                .putExtra("actionParameters", (Serializable) params);
        ActivityController<NativeTaobaoClientActivity> relay = Robolectric.buildActivity(NativeTaobaoClientActivity.class, intent).setup();

        // Setting up the relay starts the client with the id, pid, back URL, a params value
        // containing u_channel, and a sign. The relay stays open to wait for the back URL.
        Intent client = shadowOf(relay.get()).getNextStartedActivity();
        assertEquals("com.taobao.taobao", client.getPackage());
        Uri item = client.getData();
        assertEquals("88", item.getQueryParameter("id"));
        assertEquals("mm_1_2_3", item.getQueryParameter("pid"));
        assertEquals(NativeTaobaoClientActivity.getActivityBackUrl(), item.getQueryParameter("backURL"));
        assertTrue(item.getQueryParameter("params").contains("u_channel"));
        assertNotNull(item.getQueryParameter("sign"));
        assertFalse(relay.get().isFinishing());

        // A launcher activity with a MAIN/LAUNCHER filter is registered so the relay has an
        // activity to start when the back URL arrives.
        ComponentName launcher = new ComponentName(host, "com.taobao.Launcher");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(launcher, main);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(NativeTaobaoClientActivity.getActivityBackUrl()));
        // The back URL must resolve to the relay itself, so a view intent for it comes back there.
        assertEquals(NativeTaobaoClientActivity.class.getName(), host.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Delivering the back intent and restarting the relay makes it start the launcher activity
        // and finish.
        relay.newIntent(back).stop().start();
        assertEquals(launcher, shadowOf(relay.get()).getNextStartedActivity().getComponent());
        assertTrue(relay.get().isFinishing());
    }
}
