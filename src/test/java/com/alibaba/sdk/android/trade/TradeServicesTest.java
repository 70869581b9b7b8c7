/*
 * Covers CartService, OrderService, PromotionService, TradeService and GlobalItemService. Each
 * test checks the URL a call hands to TradeWebViewActivity, the failures it reports to a shared
 * Recorder, and the taoke trace or token records kept in StandInServers state. Calls may finish on
 * a background task, so opened and failure poll the main looper for up to about five seconds, and
 * traces polls the server state map. Some tests set plugin configuration or global properties,
 * such as TAOKE_TRACE_TYPE and ut.asyncTaokeTrace, and these values stay set after the test that
 * sets them.
 */
package com.alibaba.sdk.android.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.globaltrade.GlobalItemService;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.alibaba.sdk.android.trade.page.MyCardCouponsPage;
import com.alibaba.sdk.android.trade.page.MyCartsPage;
import com.alibaba.sdk.android.trade.page.MyOrdersPage;
import com.alibaba.sdk.android.trade.page.Page;
import com.alibaba.sdk.android.trade.page.PromotionsPage;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServers;

/** The trade services: cart, orders, promotions, the page service and global items, against the RPC gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TradeServicesTest {

    /**
     * Item page prefix. Tests append the id and then the expected query, so 2001 gives ITEM +
     * 2001&scm=1.2&action_tae=cart&from_tae=true#sku.
     */
    static final String ITEM = "http://h5.m.taobao.com/cm/snap/index.html?id=";
    /**
     * The cart URL that showCart, the cart alias and MyCartsPage are all expected to open.
     */
    static final String CART = "http://h5.m.taobao.com/awp/base/bag.htm";

    Activity host;
    TradeTest.Recorder recorder = new TradeTest.Recorder();

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Before
    public void host() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The URL of the next page host starts, waiting for the call's background task. */
    String opened() throws InterruptedException {
        Intent intent = TradeTest.started(host);
        assertEquals(TradeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    /**
     * Polls up to 500 times, sleeping 10 ms each time and idling the main looper so posted
     * callbacks run. It stops at the first event and returns the list as text, such as
     * [failure:651], or [] after about five seconds.
     */
    String failure() throws InterruptedException {
        for (int i = 0; i < 500 && recorder.events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return recorder.events.toString();
    }

    /** The trace records the taoke trace stand-in kept for an item, waiting for an asynchronous trace. */
    @SuppressWarnings("unchecked")
    static List<String> traces(String itemId, boolean wait) throws InterruptedException {
        // With wait false the loop body never runs and the state is read at once, which checks
        // that a synchronous trace already exists. A missing key returns null.
        for (int i = 0; wait && i < 500 && !StandInServers.state("taoke-trace").containsKey(itemId); i++) {
            Thread.sleep(10);
        }
        return (List<String>) StandInServers.state("taoke-trace").get(itemId);
    }

    /**
     * Only pid varies between tests. The unionId is fixed, and pid x_1 is the one the token test
     * expects to be refused.
     */
    static TaokeParams taoke(String pid) {
        TaokeParams params = new TaokeParams();
        params.pid = pid;
        params.unionId = "u1";
        return params;
    }

    /**
     * Quantity and skuId feed the confirm page's buyParam, so itemId 3001, quantity 2 and sku 5
     * give 3001_2_5.
     */
    static OrderItem item(String itemId, String skuId, int quantity) {
        OrderItem item = new OrderItem();
        item.itemId = itemId;
        item.skuId = skuId;
        item.quantity = quantity;
        return item;
    }

    @Test
    public void theCartAndTheAddToCartPageWithTheTaokeTraceOrToken() throws Exception {
        CartService cart = AlibabaSDK.getService(CartService.class);
        cart.showCart(host, recorder);
        assertEquals(CART, opened());

        // Extra-map entries come before action_tae=cart in the item URL. The trace stored for 2001
        // is JSON that holds the pid and appKey 23082328.
        cart.addTaoKeItem2Cart(host, recorder, "Item", "2001", Collections.singletonMap("scm", "1.2"), taoke("mm_1_2_3"));
        assertEquals(ITEM + "2001&scm=1.2&action_tae=cart&from_tae=true#sku", opened());
        String trace = traces("2001", true).get(0);
        assertTrue(trace, trace.contains("\"pid\":\"mm_1_2_3\"") && trace.contains("\"appKey\":\"23082328\""));

        // With trace type 1, a taoke add-to-cart instead wraps the item URL as the redirectURL of
        // a login page, whose token must exist in the taoke-token state.
        AlibabaSDK.getPluginConfigurations("trade").setStringValue("TAOKE_TRACE_TYPE", "1");
        cart.addTaoKeItem2Cart(host, recorder, "Item", "2002", null, taoke("mm_1_2_3"));
        Uri token = Uri.parse(opened());
        assertEquals("/thirdpart/login.htm", token.getPath());
        assertEquals(ITEM + "2002&action_tae=cart&from_tae=true#sku", token.getQueryParameter("redirectURL"));
        assertNotNull(StandInServers.state("taoke-token").get(token.getQueryParameter("token")));
        // A pid the token service refuses leaves the item page as it is.
        cart.addTaoKeItem2Cart(host, recorder, "Item", "2003", null, taoke("x_1"));
        assertEquals(ITEM + "2003&action_tae=cart&from_tae=true#sku", opened());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void theAddToCartSuccessRedirectEndsThePageWithSuccess() throws Exception {
        // With no taoke params, addItem2Cart just opens the item page. The test then reopens that
        // page in a web view activity to drive its client.
        AlibabaSDK.getService(CartService.class).addItem2Cart(host, recorder, "Item", "2004", null);
        Intent intent = new Intent(host, TradeWebViewActivity.class).putExtra("url", opened());
        TradeWebViewActivity page = Robolectric.buildActivity(TradeWebViewActivity.class, intent).setup().get();
        WebView view = TradeTest.webView(page.getWindow().getDecorView());

        // The web view client consumes the bridge URL carrying addCart=success, then finishes the
        // page with ResultCode.SUCCESS.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://h5.m.taobao.com/baichuanWebViewBridge?addCart=success"));
        assertTrue(page.isFinishing());
        assertEquals(ResultCode.SUCCESS.code, shadowOf(page).getResultCode());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void ordersOpenTheConfirmPageTheServerBuildsOrTheBuyPage() throws Exception {
        OrderService orders = AlibabaSDK.getService(OrderService.class);
        // Items are joined in list order as itemId_quantity_skuId, separated by commas. The null
        // sku of 3002 becomes 0.
        orders.showOrder(host, recorder, Arrays.asList(item("3001", "5", 2), item("3002", null, 1)));
        Uri confirm = Uri.parse(opened());
        assertEquals("/awp/base/order.htm", confirm.getPath());
        assertEquals("3001_2_5,3002_1_0", confirm.getQueryParameter("buyParam"));

        orders.showTaokeOrder(host, recorder, item("3003", null, 1), taoke("mm_1_2_3"));
        assertEquals("3003_1_0", Uri.parse(opened()).getQueryParameter("buyParam"));
        // A taoke order stores exactly one trace for its item. The trace is written in the
        // background, hence the wait.
        assertEquals(1, traces("3003", true).size());

        // showOrderWithSKU opens the item page with action_tae=buy and #sku, while the TV variant
        // ends in #tvsku.
        orders.showOrderWithSKU(host, recorder, "Item", "3004", null);
        assertEquals(ITEM + "3004&action_tae=buy&from_tae=true#sku", opened());
        orders.showTaoKeTvOrderWithSKU(host, recorder, "Item", "3005", Collections.singletonMap("scm", "1.2"), taoke("mm_1_2_3"));
        assertEquals(ITEM + "3005&scm=1.2&action_tae=buy&from_tae=true#tvsku", opened());
        assertEquals(1, traces("3005", true).size());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void anOrderWhoseItemIdCantBeResolvedFails() throws Exception {
        OrderService orders = AlibabaSDK.getService(OrderService.class);
        // An item id that can't be resolved reports code 651 through the callback. The test polls
        // because the lookup runs in the background.
        orders.showOrder(host, recorder, Collections.singletonList(item("not*an*id", null, 1)));
        assertEquals("[failure:651]", failure());
        recorder.events.clear();
        orders.showTaoKeOrderWithSKU(host, recorder, "Item", "not*an*id", null, taoke("mm_1_2_3"));
        assertEquals("[failure:651]", failure());
        // Neither failing call starts any activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void promotionsOfAShopOrAnItemAndETickets() throws Exception {
        PromotionService promotions = AlibabaSDK.getService(PromotionService.class);
        // Type shop puts the id in sn and auction puts it in itid. showETicketDetail passes the
        // order id with isArchive=false.
        promotions.showPromotions(host, "shop", "tbshop", recorder);
        assertEquals("http://ff.win.taobao.com?des=promotions&cc=tae&sn=tbshop", opened());
        promotions.showPromotions(host, "auction", "4001", recorder);
        assertEquals("http://ff.win.taobao.com?des=promotions&cc=tae&itid=4001", opened());
        promotions.showETicketDetail(host, 4002L, recorder);
        assertEquals("http://bendi.m.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=4002", opened());

        // An unsupported type such as brand fails with code 14 instead of opening a page.
        promotions.showPromotions(host, "brand", "x", recorder);
        assertEquals("[failure:14]", failure());
    }

    @Test
    public void theTradeServiceShowsEachKindOfPage() throws Exception {
        TradeService trade = AlibabaSDK.getService(TradeService.class);
        // A plain Page is resolved by its alias, so cart opens the same URL as MyCartsPage.
        trade.show(new Page("cart"), null, host, null, recorder);
        assertEquals(CART, opened());
        trade.show(new ItemDetailPage("5001", null), null, host, null, recorder);
        assertEquals(ITEM + "5001", opened());
        trade.show(new MyCartsPage(), null, host, null, recorder);
        assertEquals(CART, opened());
        // MyOrdersPage(1, false) gives tab waitPay plus a JSON condition holding ttid 23082328,
        // while MyOrdersPage(7, true) gives the bare order list URL.
        trade.show(new MyOrdersPage(1, false), null, host, null, recorder);
        Uri orders = Uri.parse(opened());
        assertEquals("waitPay", orders.getQueryParameter("tabCode"));
        assertEquals("{\"extra\":{\"attributes\":{\"ttid\":\"23082328\"}}}", orders.getQueryParameter("condition"));
        trade.show(new MyOrdersPage(7, true), null, host, null, recorder);
        assertEquals("http://h5.m.taobao.com/mlapp/olist.html", opened());
        trade.show(new MyCardCouponsPage(), null, host, null, recorder);
        assertEquals("http://h5.m.taobao.com/vip/portal.html", opened());
        trade.show(new PromotionsPage("shop", "tbshop"), null, host, null, recorder);
        assertEquals("http://ff.win.taobao.com?des=promotions&cc=tae&sn=tbshop", opened());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void globalItemsTraceSynchronouslyUnlessThePropertyAsksOtherwise() throws Exception {
        GlobalItemService global = AlibabaSDK.getService(GlobalItemService.class);
        // Global items open the core detail page, with the extras appended after the id.
        global.showItemDetailByItemId(host, recorder, null, 6001L, 0, Collections.singletonMap("scm", "1.2"));
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=6001&scm=1.2", opened());

        global.showTaokeItemDetailByItemId(host, recorder, null, 6002L, 0, Collections.singletonMap("scm", "1.2"), taoke("mm_1_2_3"));
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=6002&scm=1.2", opened());
        // traced before the page opened
        assertEquals(1, traces("6002", false).size());

        // With ut.asyncTaokeTrace set to true, the trace may land after the page opens, so the
        // next check waits for it.
        AlibabaSDK.setGlobalProperty("ut.asyncTaokeTrace", "true");
        global.showTaokeItemDetailByOpenItemId(host, recorder, null, "6003", 0, Collections.singletonMap("scm", "1.2"), taoke("mm_1_2_3"));
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=6003&scm=1.2", opened());
        assertEquals(1, traces("6003", true).size());
        assertTrue(recorder.events.isEmpty());
    }
}
