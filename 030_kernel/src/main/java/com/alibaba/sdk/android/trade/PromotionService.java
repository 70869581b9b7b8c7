package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

/** The promotions of a shop or an item, and an e-ticket's page. */
public interface PromotionService {

    void showPromotions(Activity activity, String type, String param, FailureCallback callback);

    void showETicketDetail(Activity activity, long orderId, TradeProcessCallback callback);
}
