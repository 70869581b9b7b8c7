/*
 * Robolectric tests for creating and paying orders through OpenTradeService. Each test builds an
 * activity and calls createOrder or showPayOrder with a shared Recorder. next() then reads the
 * callbacks' outcomes from events, oldest first. Payments.answer sets what the pay step replies,
 * and @After resets it to null, so a showPayOrder with no answer set fails with 10010.
 */
package com.alibaba.sdk.android.opentrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.opentrade.callback.CreateOrderCallback;
import com.alibaba.sdk.android.opentrade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.opentrade.callback.TradeResult;
import com.alipay.sdk.app.Payments;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServers;

/** Open trade: an order created through the gateway, then paid (or not) through the pay SDK. */
@RunWith(RobolectricTestRunner.class)
public class OpenTradeTest {

    /**
     * Outcomes in arrival order, appended by Recorder and removed from the front by next().
     */
    final List<Object> events = new ArrayList<Object>();
    final Recorder recorder = new Recorder();
    Activity activity;
    OpenTradeService service;

    class Recorder implements CreateOrderCallback, TradeProcessCallback {
        @Override
        public void onFailure(int code, String message) {
            events.add("failure:" + code);
        }

        @Override
        public void onSuccess(Long order) {
            // Records the order id only when called on the main looper. Otherwise it records a
            // marker string, which makes createOrder's cast fail.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? order : "off the UI thread");
        }

        @Override
        public void onPaySuccess(TradeResult result) {
            // The list prints in brackets, so a single order 123 becomes "paid:[123]".
            events.add("paid:" + result.paySuccessOrders);
        }
    }

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Before
    public void service() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = AlibabaSDK.getService(OpenTradeService.class);
    }

    @After
    public void unpaid() {
        // Clears the answer so the next test starts with the unanswered case.
        Payments.answer(null);
    }

    /** The next outcome the callbacks are told. */
    Object next() throws InterruptedException {
        // Runs main-looper tasks for up to about 5 s until an outcome arrives. Returns null if
        // none does.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return events.isEmpty() ? null : events.remove(0);
    }

    long createOrder(long amount) throws InterruptedException {
        // The isv id embeds the amount, e.g. isv-1999 for 1999.
        service.createOrder(activity, "isv-" + amount, 1234L, "Tea", amount, Collections.<String, Object>singletonMap("note", "x"), recorder);
        // A failure arrives as a String, so the cast throws ClassCastException instead of
        // returning an id.
        return (Long) next();
    }

    @Test
    public void aCreatedOrderPaidInTheTestReachesOnPaySuccess() throws Exception {
        long orderId = createOrder(1999L);
        Payments.answer("9000");
        service.showPayOrder(activity, orderId, "isv-1999", "pay-1", 1999L, null, recorder);
        assertEquals("paid:[" + orderId + "]", next());
        // The pay state is keyed by order id. An amount of 1999 appears there as total_fee
        // "19.99", two decimal places.
        assertTrue(((String) StandInServers.state("pay").get(String.valueOf(orderId))).contains("total_fee=\"19.99\""));
    }

    @Test
    public void unpaidAndCancelledPaymentsFail() throws Exception {
        long orderId = createOrder(500L);
        // No answer is set after the reset, so payment fails with 10010. Answering "6001" then
        // gives 806.
        service.showPayOrder(activity, orderId, "isv-500", "pay-2", 500L, "60m", recorder);
        assertEquals("failure:10010", next());
        Payments.answer("6001");
        service.showPayOrder(activity, orderId, "isv-500", "pay-2", 500L, "60m", recorder);
        assertEquals("failure:806", next());
    }

    @Test
    public void anEmptyReplyOrAnOrderTheServerDoesNotKnowFails() throws Exception {
        // With null for the numeric argument and the map, createOrder fails with 10010.
        service.createOrder(activity, "isv-0", null, "Tea", 100L, null, recorder);
        assertEquals("failure:10010", next());
        Payments.answer("9000");
        // Even with an answer set, an order id the server never created fails with 10010.
        service.showPayOrder(activity, 42L, "isv-0", "pay-3", 100L, null, recorder);
        assertEquals("failure:10010", next());
    }
}
