package com.alibaba.sdk.android.system;

/** Request codes of the activities that the SDK starts for a result. */
public class RequestCode {

    public static final int OPEN_H5_TRADE = 3;
    public static final int OPEN_PAY = 4;
}
