package com.alibaba.sdk.android.trade.model;

/** The reply of GetOrderURL: the order confirm page, or the error. */
public class H5ConfirmPageUrlResp {

    public String confirmPageURL;
    public String errorCode;
    public String errorMsg;
    public boolean success;

    @Override
    public String toString() {
        return "H5ConfirmPageUrlResp{success=" + success + ", confirmPageURL=" + confirmPageURL + ", errorCode="
                + errorCode + ", errorMsg=" + errorMsg + "}";
    }
}
