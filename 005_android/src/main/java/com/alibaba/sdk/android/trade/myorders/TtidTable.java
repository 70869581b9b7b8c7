package com.alibaba.sdk.android.trade.myorders;

/** The tab codes of the orders page, by order status: all, to pay, to ship, to receive, to rate. */
public final class TtidTable {

    public static final String[] ttids = new String[]{"all", "waitPay", "waitSend", "waitConfirm", "waitRate"};

    private TtidTable() {
    }
}
