package com.alibaba.sdk.android.trade.callback;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.trade.model.TradeResult;

/** Told how a trade page ended: paid, or failed (cancelled by the user too). */
public interface TradeProcessCallback extends FailureCallback {

    void onPaySuccess(TradeResult tradeResult);
}
