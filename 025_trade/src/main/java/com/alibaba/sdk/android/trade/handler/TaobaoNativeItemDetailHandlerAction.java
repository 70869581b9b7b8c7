/*
 * Opens an item's detail page in the native Taobao client through the AppLink SDK. execute first
 * checks that the client supports AppLink. Without a return URL it launches
 * NativeTaobaoClientActivity with action "showItem" and the context map, and with one it calls
 * startNativeTaobao directly. startNativeTaobao updates the SDK's shared open parameters, tags the
 * map with the app's channel, packs the map as JSON into a TBDetailParam and asks the SDK to jump,
 * logging to tlogService when one is set.
 */
package com.alibaba.sdk.android.trade.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.ui.NativeTaobaoClientActivity;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;
import com.taobao.applink.TBAppLinkSDK;
import com.taobao.applink.exception.TBAppLinkException;
import com.taobao.applink.param.TBDetailParam;
import com.taobao.applink.util.TBAppLinkUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaobaoNativeItemDetailHandlerAction implements HandlerAction {
    private HandlerInfo handlerInfo;
    /**
     * Source tag read once when the action is built: the trade property taobaoNativeSource, or
     * "bc" when that is null or empty.
     */
    private String taobaoSource;

    public TaobaoNativeItemDetailHandlerAction(HandlerInfo handlerInfo) {
        String property;

        this.handlerInfo = handlerInfo;

        property = AlibabaSDK.getProperty("trade", "taobaoNativeSource");
        this.taobaoSource = TextUtils.isEmpty(property) ? "bc" : property;
    }

    public boolean execute(HandlerContext handlerContext) {
        if (TBAppLinkUtil.isSupportAppLinkSDK(handlerContext.activity)) {
            String backUrl = handlerContext.getQueryParameter("trade_taobaoBackUrl");
            if (TextUtils.isEmpty(backUrl)) {
                Intent intent = new Intent(handlerContext.activity, NativeTaobaoClientActivity.class);
                // The source is written into the context map before the map is put on the intent,
                // so the launched activity receives it under "source".
                handlerContext.setContextParameter("source", this.taobaoSource);
                intent.putExtra("actionParameters", (Serializable) handlerContext.getContextParameters());
                intent.putExtra("actionName", "showItem");
                handlerContext.activity.startActivity(intent);
                // A true result here means only that the activity was started, not that the client
                // opened the item.
                return true;
            }else {
                String itemId = handlerContext.getContextParameter("trade_itemId");
                String isvCode = handlerContext.getContextParameter("isv_code");
                String taokePid = handlerContext.getContextParameter("pid");
                return startNativeTaobao(handlerContext.activity, itemId, isvCode, taokePid, backUrl, this.taobaoSource, handlerContext.getContextParameters());
            }
        }else {
            AliSDKLogger.d("TaobaoNativeItemDetailHandlerAction", "Taobao native client is not support");
            return false;
        }
    }

    public static boolean startNativeTaobao(Context context, String itemId, String isvCode, String taokePid, String backUrl, String taobaoSource, Map<String, String> map) {
        // The pid and tag live on the SDK singleton, so a change here stays for every later jump;
        // a null argument keeps whatever was set before.
        if (!(taokePid == null || taokePid.equals(TBAppLinkSDK.getInstance().sOpenParam.mPid))) {
            TBAppLinkSDK.getInstance().sOpenParam.mPid = taokePid;
        }
        if (!(isvCode == null || isvCode.equals(TBAppLinkSDK.getInstance().sOpenParam.mTag))) {
            TBAppLinkSDK.getInstance().sOpenParam.mTag = isvCode;
        }
        // Both keys get the same value. For example, appKey 5 gives "1-5".
        map.put("u_channel", "1-" + TradeGlobals.appKey);
        // Both puts write into the map passed in, so the caller's map keeps these keys afterwards
        // and they are included in the JSON built below.
        map.put("umpChannel", "1-" + TradeGlobals.appKey);
        TBDetailParam detailParam = new TBDetailParam(itemId);
        detailParam.setBackUrl(backUrl);
        try {
            Iterator it = map.entrySet().iterator();
            // Each entry is copied into a flat JSON object; Android's JSONObject.put drops an
            // entry whose value is null.
            JSONObject paramsObject = new JSONObject();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                paramsObject.put((String) entry.getKey(), entry.getValue());
            }
            JSONObject wrapper = new JSONObject();
            // The params object is stored as a string, not as a nested object: a map {a=1} yields
            // {"params":"{\"a\":\"1\"}"}.
            wrapper.put("params", paramsObject.toString());
            detailParam.setParams(wrapper);
        } catch (JSONException e) {
            // On a JSON failure the params are left unset and the jump still goes ahead with only
            // the item id and the back URL.
            e.printStackTrace();
        }
        // When TradeGlobals.tlogService is null, jumpDetail is called without trace logging.
        if (TradeGlobals.tlogService == null) {
            try {
                return TBAppLinkSDK.getInstance().jumpDetail(context, detailParam);
            } catch (TBAppLinkException e) {
                AliSDKLogger.e("TaobaoNativeItemDetailTask", e.getMessage(), e);
                return false;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): itemId:");
        stringBuilder.append(itemId).append(" isvCode:").append(isvCode == null ? "null" : isvCode).append(" taokePid").append(taokePid == null ? "null" : taokePid).append(" backUrl:").append(backUrl == null ? "null" : backUrl).append(" taobaoSource:").append(taobaoSource == null ? "null" : taobaoSource);
        TradeGlobals.tlogService.logi("BaichuanTLOG", stringBuilder.toString());
        try {
            // jumpDetail's result is returned; a TBAppLinkException gives false.
            boolean jumpDetail = TBAppLinkSDK.getInstance().jumpDetail(context, detailParam);
            // A fresh builder is used for each log line so the earlier message is not repeated in
            // it.
            stringBuilder = new StringBuilder();
            stringBuilder.append("TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): .jumpDetail()--result:");
            stringBuilder.append(jumpDetail);
            TradeGlobals.tlogService.logi("BaichuanTLOG", stringBuilder.toString());
            return jumpDetail;
        } catch (TBAppLinkException e) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): .jumpDetail()--failure error:");
            stringBuilder.append(e.getMessage());
            TradeGlobals.tlogService.logi("BaichuanTLOG", stringBuilder.toString());
            AliSDKLogger.e("TaobaoNativeItemDetailTask", e.getMessage(), e);
            return false;
        }
    }
}
