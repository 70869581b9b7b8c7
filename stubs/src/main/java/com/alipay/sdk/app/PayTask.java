/*
 * Stand-in for the pay SDK's PayTask, a billing service: it answers every payment as not
 * paid (status 4000), in the result text format of the real one. Only a payer set by code among
 * the tests (in this package, which no class of the program shares) may answer otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Answers a pay string as the pay service would; set by the tests alone. */
    interface Payer {
        String pay(String payInfo);
    }

    static volatile Payer payer;

    public PayTask(Activity activity) {
    }

    public String pay(String payInfo) {
        return pay(payInfo, true);
    }

    public String pay(String payInfo, boolean showLoading) {
        Payer testPayer = payer;
        return testPayer != null ? testPayer.pay(payInfo) : "resultStatus={4000};memo={not paid};result={}";
    }
}
