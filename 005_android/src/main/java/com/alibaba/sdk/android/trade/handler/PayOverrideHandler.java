/*
 * Intercepts web view navigation to pay page URLs and turns it into a native PayTask payment.
 * isURLSupported matches the URL, with its scheme removed, against the configured prefixes. handle
 * reads the trade number, phase id, token and order ids from the query string, stores the order
 * ids on the hosting TradeWebViewActivity and posts the payment as a task. On a success status,
 * QueryOrderResultTask starts to read back the order state. Otherwise the status is mapped to a
 * message and set as the activity's result.
 */
package com.alibaba.sdk.android.trade.handler;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.trade.task.QueryOrderResultTask;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 对支付页面URL进行监听
 */
public class PayOverrideHandler implements OverrideURLHandler {

    private String[] supportedUrls;
    private static final String tag = PayOverrideHandler.class.getSimpleName();

    public PayOverrideHandler(String[] supportedUrls) {
        this.supportedUrls = supportedUrls;
    }

    @Override
    public boolean isURLSupported(String url) {
        if (url == null) {
            return false;
        }

        if (url.startsWith("http://") && url.length() > 7) {
            url = url.substring(7);

        } else if (url.startsWith("https://") && url.length() > 8) {
            url = url.substring(8);
        }
        for (String supportedUrl : supportedUrls) {
            if (url.startsWith(supportedUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handle(final WebView webView, final String url) {
        TradeGlobals.tlogService.logi("BaichuanTLOG", "PayOverrideHandler.handle()--进入支付流程: " + "url:" + url + " webview:" + webView.toString());

        // 解析URL
        Uri uri = Uri.parse(url);
        // Each value has a fallback name: trade_nos is read only when alipay_trade_no is absent,
        // and pay_phase_id only when payPhaseId is absent.
        String tradeNo = uri.getQueryParameter("alipay_trade_no");
        if (tradeNo == null) {
            tradeNo = uri.getQueryParameter("trade_nos");
        }
        String payPhaseId = uri.getQueryParameter("payPhaseId");
        if (payPhaseId == null) {
            payPhaseId = uri.getQueryParameter("pay_phase_id");
        }
        String sId = uri.getQueryParameter("s_id");

        // 拼装支付参数
        final String payParams;
        StringBuilder sb = new StringBuilder();
        // Each value is wrapped in double quotes, and the phase id is added only when it is
        // non-empty.
        sb.append("trade_no=\"").append(tradeNo).append("\"");
        sb.append("&extern_token=\"").append(sId).append("\"");
        sb.append("&partner=\"PARTNER_TAOBAO_ORDER\"");
        if (!TextUtils.isEmpty(payPhaseId)) {
            // 分阶段支付
            sb.append("&payPhaseId=\"").append(payPhaseId).append("\"");
        }
        payParams = sb.toString();

        // 取订单id列表
        String orderIds = uri.getQueryParameter("pay_order_id");
        final List<Long> orderIdList = new ArrayList<Long>();
        if (!TextUtils.isEmpty(orderIds)) {
            // Order ids are comma-separated, so "11,12" gives [11, 12]. A non-numeric id makes
            // parseLong throw here, before any task is posted.
            for (String id : orderIds.split(",")) {
                orderIdList.add(Long.parseLong(id));
            }
        }


        // 启动支付
        final TradeWebViewActivity activity = (TradeWebViewActivity) webView.getContext();
        activity.orderIds = orderIdList;
        final boolean doNotHideWindow = true;

        TradeGlobals.executorService.postTask(new Runnable() {
            @Override
            public void run() {
                //主流程启动支付
                PayTask aliPayTask = new PayTask(activity);
                String result = aliPayTask.pay(payParams, doNotHideWindow);
                // 分析支付的结果
                String unbracedResult = result.replace("{", "").replace("}", "");
                // Braces are removed first so the code sits directly between the two markers. E.g.
                // "resultStatus={9000};memo={}" becomes "resultStatus=9000;memo=" and yields
                // "9000", the only code treated as success.
                String resultCode = extractBetween(unbracedResult, "resultStatus=", ";memo");
                boolean success = TextUtils.equals("9000", resultCode);
                if (success) {
                    // 拉取支付结果: the task shows its dialog first, so it starts on the UI thread.
                    TradeGlobals.executorService.postUITask(new Runnable() {
                        @Override
                        public void run() {
                            QueryOrderResultTask queryOrderResultTask = new QueryOrderResultTask(activity);
                            queryOrderResultTask.execute();
                        }
                    });

                } else {
                    Message message = ResponseParser.toMessage(resultCode);

                    TradeGlobals.tlogService.logi("BaichuanTLOG", "PayOverrideHandler.handle()--pay failure：" +
                            " result: " + (result == null ? "null" : result) +
                            " message:" + (message == null ? "null" : message.message));

                    AliSDKLogger.log(tag, message);
                    // 支付失败，返回错误信息
                    activity.setResult(ResultCode.create(message));
                }
            }
        });
        // Returns true at once, before payment finishes; the outcome is reported later through the
        // activity.
        return true;
    }

    /**
     * Returns the text after start and before the first occurrence of end, or the rest of the
     * string when end is null. If a substring call throws, the exception is printed and the whole
     * input is returned.
     */
    private static String extractBetween(String data, String start, String end){
        String result = data;
        int startIndex = data.indexOf(start) + start.length();
        try {
            if (end != null) {
                result = data.substring(startIndex, data.indexOf(end));
            } else {
                result = data.substring(startIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
