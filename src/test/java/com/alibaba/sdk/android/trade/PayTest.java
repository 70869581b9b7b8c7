/*
 * Opens pay URLs in a trade page and records, through a TradeProcessCallback, how each payment
 * ends. Before each test, item 42's detail is requested with that callback. A TradeWebViewActivity
 * is then built from the intent TradeTest.started gives for the host, and its WebView is located.
 * Payments.answer sets the outcome the pay call returns, and it is cleared after every test. Each
 * test feeds a URL to the page's WebViewClient or to a PayproOverrideHandler, waits for the first
 * event, and expects the page to be finishing.
 */
package com.alibaba.sdk.android.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.handler.PayproOverrideHandler;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alipay.sdk.app.Payments;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

/** Paying inside a trade page: the pay URL handlers, the pay result and the order query. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Filled by the callback, either as "failure:<code>" or as "paid:<orders> unpaid:<orders>".
     */
    final List<String> events = new ArrayList<String>();
    TradeWebViewActivity page;
    WebView view;

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Before
    public void tradePage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlibabaSDK.getService(ItemService.class).showItemDetailByItemId(host, new TradeProcessCallback() {
            @Override
            public void onFailure(int code, String message) {
                events.add("failure:" + code);
            }

            @Override
            public void onPaySuccess(TradeResult result) {
                events.add("paid:" + result.paySuccessOrders + " unpaid:" + result.payFailedOrders);
            }
        }, null, 42L, 1, null);
        page = Robolectric.buildActivity(TradeWebViewActivity.class, TradeTest.started(host)).setup().get();
        view = TradeTest.webView(page.getWindow().getDecorView());
    }

    @After
    public void unpaid() {
        // Clearing the answer keeps one test's pay outcome from reaching the next; with no answer
        // set, a payment ends unpaid.
        Payments.answer(null);
    }

    List<String> events() throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about 5 seconds, and returns as soon as any
        // event is recorded.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return events;
    }

    boolean open(String url) {
        // Returns whether the page's WebViewClient takes over the URL instead of loading it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void anUnpaidPaymentEndsThePageWithTheFailure() throws Exception {
        // No answer is set, so the payment fails with code 805 and the page closes.
        assertTrue(open("https://mclient.alipay.com/w/trade_pay.do?alipay_trade_no=7001&s_id=s1&pay_order_id=7001"));
        assertEquals("[failure:805]", events().toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPaidBatchPaymentReachesOnPaySuccessWithTheOrdersItPaid() throws Exception {
        Payments.answer("9000");
        // pay_order_id lists 7002 and 7003 while trade_nos names only 7002, so the success reports
        // [7002] as paid and [7003] as unpaid.
        assertTrue(open("http://maliprod.alipay.com/batch_payment.do?trade_nos=7002&s_id=s1&pay_order_id=7002,7003"));
        assertEquals("[paid:[7002] unpaid:[7003]]", events().toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPaymentForNoOrdersEndsThePageWithTheQueryFailure() throws Exception {
        Payments.answer("9000");
        // Without pay_order_id, even a "9000" answer ends in failure 10009.
        assertTrue(open("https://mclient.alipay.com/w/trade_pay.do?alipay_trade_no=7005&s_id=s1"));
        assertEquals("[failure:10009]", events().toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutThePaySdkThePayActivityIsStartedAndItsCancelEndsThePage() throws Exception {
        // The handler is built directly with a single URL pattern, so it takes the path where the
        // pay activity is started rather than the Payments call.
        PayproOverrideHandler handler = new PayproOverrideHandler(page, new String[]{"mclient.alipay.com/w/trade_pay.do"});
        assertTrue(handler.isURLSupported("https://mclient.alipay.com/w/trade_pay.do?alipay_trade_no=7004"));
        assertTrue(handler.handle(view, "https://mclient.alipay.com/w/trade_pay.do?alipay_trade_no=7004&s_id=s4&pay_order_id=7004"));

        ShadowActivity.IntentForResult pay = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.alipay.mobilepay.android", pay.intent.getAction());
        // order_info is built from the URL: alipay_trade_no 7004 becomes trade_no, s_id s4 becomes
        // extern_token, and partner is fixed.
        assertEquals("trade_no=\"7004\"&extern_token=\"s4\"&partner=\"PARTNER_TAOBAO_ORDER\"", pay.intent.getStringExtra("order_info"));
        // A resultStatus of 6001, though returned with RESULT_OK, ends the page with failure 806.
        shadowOf(page).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("resultStatus", "6001"));
        assertEquals("[failure:806]", events().toString());
        assertTrue(page.isFinishing());
    }
}
