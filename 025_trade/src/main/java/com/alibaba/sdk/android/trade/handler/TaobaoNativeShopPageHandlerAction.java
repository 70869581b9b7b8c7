/*
 * Opens a shop page in the native Taobao client through the AppLink SDK, following the same steps
 * as the item-detail action. execute returns false when the client lacks AppLink support. With no
 * return URL it starts NativeTaobaoClientActivity with action "showSHOP" and the context map;
 * otherwise it calls startNativeTaobaoShop with the shop id from "trade_openId".
 * startNativeTaobaoShop updates the SDK singleton's pid and tag, tags the map with the app's
 * channel, wraps the map as a JSON string in a TBShopParam, logs through tlogService and asks the
 * SDK to jump.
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
import com.taobao.applink.param.TBShopParam;
import com.taobao.applink.util.TBAppLinkUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaobaoNativeShopPageHandlerAction implements HandlerAction {
    private HandlerInfo handlerInfo;
    /**
     * Set once in the constructor from the trade property taobaoNativeSource, falling back to "bc"
     * when that is null or empty.
     */
    private String taobaoSource;

    public TaobaoNativeShopPageHandlerAction(HandlerInfo handlerInfo) {
        String property;

        this.handlerInfo = handlerInfo;

        property = AlibabaSDK.getProperty("trade", "taobaoNativeSource");

        this.taobaoSource = TextUtils.isEmpty(property) ? "bc" : property;
    }

    public boolean execute(HandlerContext handlerContext) {

        /*判断手淘是否支持*/
        if (!TBAppLinkUtil.isSupportAppLinkSDK(handlerContext.activity)) {
            AliSDKLogger.d("TaobaoNativeShopPageHandlerAction", "Taobao native client is not support");
            return false;
        }

        String backUrl = handlerContext.getQueryParameter("trade_taobaoBackUrl");
        if (TextUtils.isEmpty(backUrl)) {
            Intent intent = new Intent(handlerContext.activity, NativeTaobaoClientActivity.class);

            // Written into the context map before the map is attached to the intent, so the
            // activity sees it under "source".
            handlerContext.setContextParameter("source", this.taobaoSource);

            intent.putExtra("actionParameters", (Serializable) handlerContext.getContextParameters());
            intent.putExtra("actionName", "showSHOP");

            handlerContext.activity.startActivity(intent);
            // Returns true once the activity is started; the outcome of the shop jump itself is
            // not reported here.
            return true;
        }else {
            String shopId = handlerContext.getContextParameter("trade_openId");
            String isvCode = handlerContext.getContextParameter("isv_code");
            String taokePid = handlerContext.getContextParameter("pid");

            return startNativeTaobaoShop(handlerContext.activity, shopId, isvCode, taokePid, backUrl, this.taobaoSource, handlerContext.getContextParameters());
        }
    }

    public static boolean startNativeTaobaoShop(Context context, String shopId, String isvCode, String taokePid, String backUrl, String taobaoSource, Map<String, String> map) {
        // A non-null pid or tag replaces the value on the shared SDK instance and stays for later
        // jumps; null leaves the earlier value.
        if (!(taokePid == null || taokePid.equals(TBAppLinkSDK.getInstance().sOpenParam.mPid))) {
            TBAppLinkSDK.getInstance().sOpenParam.mPid = taokePid;
        }
        if (!(isvCode == null || isvCode.equals(TBAppLinkSDK.getInstance().sOpenParam.mTag))) {
            TBAppLinkSDK.getInstance().sOpenParam.mTag = isvCode;
        }
        // Both keys get the same value. For example, appKey 5 gives "1-5".
        map.put("u_channel", "1-" + TradeGlobals.appKey);
        // Both keys are written into the map passed in, so the caller's map keeps them and they go
        // into the JSON below.
        map.put("umpChannel", "1-" + TradeGlobals.appKey);
        TBShopParam shopParam = new TBShopParam(shopId);
        shopParam.setBackUrl(backUrl);
        try {
            Iterator it = map.entrySet().iterator();
            JSONObject paramsObject = new JSONObject();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                paramsObject.put((String) entry.getKey(), entry.getValue());
            }
            JSONObject wrapper = new JSONObject();
            // The wrapper holds the params as one JSON string under "params"; for a map {a=1} it
            // becomes {"params":"{\"a\":\"1\"}"}.
            wrapper.put("params", paramsObject.toString());
            shopParam.setParams(wrapper);
        } catch (JSONException e) {
            // A JSON error leaves the params unset, but the jump below still runs.
            e.printStackTrace();
        }
        TradeGlobals.tlogService.logi("BaichuanTLOG", new StringBuilder("TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): itemId:").append(shopId).append(" isvCode:").append(isvCode == null ? "null" : isvCode).append(" taokePid").append(taokePid == null ? "null" : taokePid).append(" backUrl:").append(backUrl == null ? "null" : backUrl).append(" taobaoSource:").append(taobaoSource == null ? "null" : taobaoSource).toString());
        try {
            // jumpShop's result is returned; a TBAppLinkException gives false.
            boolean jumpShop = TBAppLinkSDK.getInstance().jumpShop(context, shopParam);
            TradeGlobals.tlogService.logi("BaichuanTLOG", new StringBuilder("TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): .jumpDetail()--result:").append(jumpShop).toString());
            return jumpShop;
        } catch (TBAppLinkException e) {
            TradeGlobals.tlogService.logi("BaichuanTLOG", new StringBuilder("TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): .jumpDetail()--failure error:").append(e.getMessage()).toString());
            AliSDKLogger.e("TaobaoNativeItemDetailTask", e.getMessage(), e);
            return false;
        }
    }
}
