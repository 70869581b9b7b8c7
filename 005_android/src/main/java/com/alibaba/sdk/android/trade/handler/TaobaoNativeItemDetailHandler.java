/*
 * Opens an item detail page in the native Taobao client through the AppLink SDK. execute first
 * checks that the SDK is supported. Without a back URL it hands the context parameters to
 * NativeTaobaoClientActivity; otherwise it calls startNativeTaobao directly. startNativeTaobao
 * sets the pid and tag on the SDK's shared open parameters, adds channel parameters, packs all
 * parameters into the detail request and returns whether the jump succeeded.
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

/**
 * 跳转到native手淘的处理类
 */
public class TaobaoNativeItemDetailHandler implements HandlerAction{

    private HandlerInfo info;
    /**
     * Starts as "bc" and is replaced in the constructor by the trade plugin's "taobaoNativeSource"
     * property when that is non-empty.
     */
    private String source = "bc";

    public TaobaoNativeItemDetailHandler(HandlerInfo info) {
        this.info = info;
        // 从插件配置表获取source参数
        String nativeSource = AlibabaSDK.getProperty("trade", "taobaoNativeSource");
        if (!TextUtils.isEmpty(nativeSource)) {
            source = nativeSource;
        }
    }

    @Override
    public boolean execute(HandlerContext handlerContext) {
        if (!TBAppLinkUtil.isSupportAppLinkSDK(handlerContext.activity)) {
            AliSDKLogger.d("TaobaoNativeItemDetailHandlerAction", "Taobao native client is not support");
            return false;
        }

        // 没有回跳地址时，通过中转Activity打开手淘
        String backUrl = handlerContext.getQueryParameter("trade_taobaoBackUrl");
        if (TextUtils.isEmpty(backUrl)) {
            Intent intent = new Intent(handlerContext.activity, NativeTaobaoClientActivity.class);
            // Set before the map is read so the source travels in the extras. The map must be
            // Serializable for the putExtra cast to succeed.
            handlerContext.setContextParameter("source", source);

            intent.putExtra("actionParameters", (Serializable) handlerContext.getContextParameters());
            intent.putExtra("actionName", "showItem");
            handlerContext.activity.startActivity(intent);
            return true;
        }

        // These come from the context parameters and may be null. A null isv_code or pid leaves
        // the SDK's current tag or pid in place.
        String itemId = handlerContext.getContextParameter("trade_itemId");
        String isvCode = handlerContext.getContextParameter("isv_code");
        String pid = handlerContext.getContextParameter("pid");

        return startNativeTaobao(handlerContext.activity, itemId, isvCode, pid, backUrl, source, handlerContext.getContextParameters());


    }

    public static boolean startNativeTaobao(Context context, String itemId, String isvCode, String taokePid, String backUrl, String source, Map<String, String> params) {
        // The SDK's open parameters are shared, so a pid or tag set here stays in effect for later
        // jumps. Null keeps the current value, and an equal value is not written again.
        if (taokePid != null && !taokePid.equals(TBAppLinkSDK.getInstance().sOpenParam.mPid)) {
            TBAppLinkSDK.getInstance().sOpenParam.mPid = taokePid;
        }

        if (isvCode != null && !isvCode.equals(TBAppLinkSDK.getInstance().sOpenParam.mTag)) {
            TBAppLinkSDK.getInstance().sOpenParam.mTag = isvCode;
        }


        // 渠道参数
        params.put("u_channel", "1-" + TradeGlobals.appKey);
        params.put("umpChannel", "1-" + TradeGlobals.appKey);
        
        TBDetailParam tbDetailParam = new TBDetailParam(itemId);

        tbDetailParam.setBackUrl(backUrl);

        // 拼接额外的参数相关的内容到paramJson里面去
        try {
            JSONObject paramJson = new JSONObject();
            JSONObject paramParams = new JSONObject();

            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                paramParams.put(entry.getKey(), entry.getValue());
            }
            // The inner object is stored as a JSON string, so the result looks like
            // {"params":"{\"u_channel\":\"1-123\"}"}. On JSONException the stack trace is printed
            // and the jump still goes ahead, with params set only if setParams had already run.
            paramJson.put("params", paramParams.toString());
            tbDetailParam.setParams(paramJson);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        TradeGlobals.tlogService.logi("BaichuanTLOG", "TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): " + "itemId:" + itemId +
                " isvCode:" + (isvCode == null ? "null" : isvCode) + " taokePid" + (taokePid == null ? "null" : taokePid) + " backUrl:" + (backUrl == null ? "null" : backUrl) +
                " taobaoSource:" + (source == null ? "null" : source));
        try {
            // The boolean from jumpDetail is logged and returned when no TBAppLinkException is
            // thrown.
            final boolean result = TBAppLinkSDK.getInstance().jumpDetail(context, tbDetailParam);
            TradeGlobals.tlogService.logi("BaichuanTLOG", "TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): " + ".jumpDetail()--result:" + result);

            return result;
        } catch (TBAppLinkException e) {
            TradeGlobals.tlogService.logi("BaichuanTLOG", "TaobaoNativeItemDetailHandlerAction.startNativeTaobao(): " + ".jumpDetail()--failure error:" + e.getMessage());
            AliSDKLogger.e("TaobaoNativeItemDetailTask", e.getMessage(), e);
            return false;
        }
    }
}
