/*
 * Exercises ShopService under Robolectric. A shop id opens either a web page in
 * TradeWebViewActivity or, when the native client package is installed, a
 * NativeTaobaoClientActivity relay that forwards to that client. StandInServers.startAll runs once
 * for the class. Each test then builds a fresh host activity and reads what it started through
 * TradeTest.started and shadowOf. The last test drives UIBus directly with an alisdkui request,
 * checking that the native shop handler takes its shop id from context params and its back URL
 * from the request URL.
 */
package com.alibaba.sdk.android.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.ui.NativeTaobaoClientActivity;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    Activity host;
    /**
     * The shared Recorder turns each failure or pay callback into a string, so an empty list
     * proves that no callback fired.
     */
    TradeTest.Recorder recorder = new TradeTest.Recorder();
    ShopService shops;

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Before
    public void host() {
        // A fresh activity for each test means getNextStartedActivity only sees intents started by
        // this test's calls.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shops = AlibabaSDK.getService(ShopService.class);
    }

    @Test
    public void aShopByIdOpensTheTaobaoOrTmallShopPageInTheTradeWebView() throws Exception {
        // Type 1 yields the shopIndex page for id 4321. The isv_code extra is absent from the
        // intent URL but must appear on the URL the web view actually loads, alongside ttid and
        // umpChannel.
        shops.showShopByShopId(host, recorder, null, 4321L, 1, Collections.singletonMap("isv_code", "isv7"), null);
        Intent intent = TradeTest.started(host);
        assertEquals(TradeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://shop.m.taobao.com/shop/shopIndex.htm?shop_id=4321", intent.getStringExtra("url"));
        // Building the web view activity from the started intent makes it load the page, so the
        // loaded URL shows every parameter the activity appended.
        Uri page = Uri.parse(TradeTest.loaded(Robolectric.buildActivity(TradeWebViewActivity.class, intent).setup().get()));
        assertEquals("4321", page.getQueryParameter("shop_id"));
        assertEquals(TradeTest.TTID, page.getQueryParameter("ttid"));
        assertEquals("1-23082328", page.getQueryParameter("umpChannel"));
        assertEquals("isv7", page.getQueryParameter("isv_code"));

        shops.showShopByShopId(host, recorder, null, 4321L, 2, null, null);
        assertEquals("http://4321.m.tmall.com/", TradeTest.started(host).getStringExtra("url"));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void withTheTaobaoClientTheShopOpensThereThroughTheRelay() throws Exception {
        // Once the package is installed, the shop goes to the relay activity with action showSHOP
        // instead of the web view.
        TradeTest.installTaobaoClient();
        shops.showShopByShopId(host, recorder, null, 4321L, 1, Collections.singletonMap("pid", "mm_1_2_3"), null);
        Intent intent = TradeTest.started(host);
        assertEquals(NativeTaobaoClientActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("showSHOP", intent.getStringExtra("actionName"));

        // Setting up the relay makes it start the client intent, whose URI carries the shop id,
        // the pid extra and the relay's own back URL.
        ActivityController<NativeTaobaoClientActivity> relay = Robolectric.buildActivity(NativeTaobaoClientActivity.class, intent).setup();
        Intent client = shadowOf(relay.get()).getNextStartedActivity();
        assertEquals("com.taobao.taobao", client.getPackage());
        assertEquals("/shop/shopIndex.htm", client.getData().getPath());
        assertEquals("4321", client.getData().getQueryParameter("shop_id"));
        assertEquals("mm_1_2_3", client.getData().getQueryParameter("pid"));
        assertEquals(NativeTaobaoClientActivity.getActivityBackUrl(), client.getData().getQueryParameter("backURL"));
    }

    @Test
    public void theNativeShopHandlerJumpsWithTheBackUrlTheRequestGives() {
        TradeTest.installTaobaoClient();
        UIBusRequest request = new UIBusRequest();
        request.activity = host;
        // The back URL is percent-encoded into the request URL and must come back decoded as
        // backURL.
        request.url = "alisdkui://showShopByShopId?trade_taobaoBackUrl=" + Uri.encode("myapp://back");
        request.scenario = 3;
        Map<String, Object> extras = new HashMap<String, Object>();
        // The handler reads the shop id from trade_openId in ui_contextParams, so 99 becomes
        // shop_id.
        extras.put("ui_contextParams", Collections.singletonMap("trade_openId", "99"));
        request.extraParams = extras;
        // execute returns true when a handler takes the request. This handler starts the client
        // straight from host, with no relay activity in between.
        assertTrue(UIBus.getDefault().execute(request));

        Uri shop = shadowOf(host).getNextStartedActivity().getData();
        assertEquals("99", shop.getQueryParameter("shop_id"));
        assertEquals("myapp://back", shop.getQueryParameter("backURL"));
    }
}
