/*
 * Stand-in for the Alipay SDK's PayTask, a billing service: it answers every payment as not
 * paid (status 4000), in the result text format of the real one.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String payInfo) {
        return pay(payInfo, true);
    }

    public String pay(String payInfo, boolean showLoading) {
        return "resultStatus={4000};memo={not paid};result={}";
    }
}
