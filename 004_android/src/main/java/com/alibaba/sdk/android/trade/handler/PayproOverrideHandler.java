/*
 * Intercepts payment URLs whose scheme-less form starts with one of the configured prefixes. It
 * hands each payment to an activity reached through the com.alipay.mobilepay.android action in the
 * host app's own package. handle pulls the trade number, token and pay order ids from the URL's
 * query and builds an order_info string from them. It stores the parsed order ids on the hosting
 * TradeWebViewActivity and starts that activity for a result under RequestCode.OPEN_PAY.
 */
package com.alibaba.sdk.android.trade.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.TaeSdkLog;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;

import java.util.ArrayList;
import java.util.List;

public class PayproOverrideHandler implements OverrideURLHandler {
    private static final String TAG = PayproOverrideHandler.class.getSimpleName();
    private Context context;
    private String[] urls;

    public PayproOverrideHandler(Context context, String[] urls) {
        this.urls = urls;
        this.context = context;
    }

    @Override
    public boolean isURLSupported(String url) {
        if (url == null) {
            return false;
        }
        // Prefix match without the scheme (the prefixes are scheme-less); a null url or an empty
        // list gives false.
        String target = url.replaceFirst("^https?://", "");
        for (String u : this.urls) {
            if (target.startsWith(u)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handle(WebView view, String url) {
        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(TAG, "Alipay-pro handler begins to invoke alipay-pro activity");
        }
        Uri ordersURL = Uri.parse(url);
        String tradeNO = ordersURL.getQueryParameter("alipay_trade_no");
        // alipay_trade_no wins and trade_nos is the fallback; if both are absent, string
        // concatenation puts the text "null" into order_info.
        if (tradeNO == null) {
            tradeNO = ordersURL.getQueryParameter("trade_nos");
        }
        String externalToken = ordersURL.getQueryParameter("s_id");
        String strResp = "trade_no=\"" + tradeNO + "\"&extern_token=\"" + externalToken + "\"&partner=\"PARTNER_TAOBAO_ORDER\"";
        String payOrderId = ordersURL.getQueryParameter("pay_order_id");
        // A missing pay_order_id gives an empty id list; for example "11,22" gives [11, 22], while
        // a non-numeric piece throws NumberFormatException.
        String[] payOrders = payOrderId == null ? new String[0] : payOrderId.split(",");
        List<Long> orderIds = new ArrayList<>(payOrders.length);
        for (String order : payOrders) {
            orderIds.add(Long.valueOf(Long.parseLong(order)));
        }
        // The casts below require the WebView's context to be a TradeWebViewActivity, otherwise
        // they throw ClassCastException; the order ids are set on it before the launch.
        Intent intent = new Intent();
        intent.setPackage(this.context.getPackageName());
        intent.setAction("com.alipay.mobilepay.android");
        intent.putExtra("order_info", strResp);
        ((TradeWebViewActivity) view.getContext()).orderIds = orderIds;
        ((TradeWebViewActivity) view.getContext()).startActivityForResult(intent, RequestCode.OPEN_PAY);
        return true;
    }
}
