package com.alipay.sdk.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServers;

/**
 * Among the tests only: makes the PayTask stand-in answer with a status ("9000" paid, "6001"
 * cancelled), or as not paid again (null). A paid pay string is kept in StandInServers.state("pay")
 * under its trade numbers (trade_no, comma-separated for a batch, or out_trade_no), which are the
 * ids of the orders it pays, for the QueryPayResult stand-in.
 */
public final class Payments {

    private static final Pattern TRADE_NO = Pattern.compile("(?:^|&)(?:out_)?trade_no=\"([^\"]*)\"");

    public static void answer(final String status) {
        PayTask.payer = status == null ? null : new PayTask.Payer() {
            @Override
            public String pay(String payInfo) {
                Matcher tradeNo = TRADE_NO.matcher(payInfo);
                if ("9000".equals(status) && tradeNo.find()) {
                    for (String orderId : tradeNo.group(1).split(",")) {
                        StandInServers.state("pay").put(orderId, payInfo);
                    }
                }
                return "resultStatus={" + status + "};memo={};result={" + payInfo + "&success=\"true\"}";
            }
        };
    }
}
