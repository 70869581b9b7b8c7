/*
 * Receives the user coming back from the Taobao client at the URL built by getActivityBackUrl. On
 * start it takes the current intent and clears it. A showItem action relaunches the native item
 * detail through TaobaoNativeItemDetailHandler, and any other action returns to the host app's
 * launcher screen. onNewIntent stores a new intent so the next onStart handles it.
 */
package com.alibaba.sdk.android.trade.ui;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.sdk.android.trade.handler.TaobaoNativeItemDetailHandler;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;

import java.util.Map;

/**
 * 手机淘宝返回后的中转页面，getActivityBackUrl()返回的地址指向此Activity
 */
public class NativeTaobaoClientActivity extends Activity {

    public static final String TAG = "UriHandlerActivity";

    // UriHandlerActivity识别的动作
    public static final String ACTION_SHOWITEM = "showItem";

    // 从手机淘宝返回时的Intent参数
    public static final String ACTION_NAME = "actionName";
    public static final String KEY_ACTION_PARAMETERS = "actionParameters";

    // 返回URL的路径后缀
    public static final String URI_BACK_POSTFIX = "/handleraction";

    @Override
    protected void onStart() {
        super.onStart();
        Intent it = getIntent();
        if (it != null) {
            // Clearing the intent means a later onStart with no new intent takes the final else
            // branch and finishes, so each intent is acted on only once.
            setIntent(null);
            String actionName = it.getStringExtra(ACTION_NAME);
            if (ACTION_SHOWITEM.equals(actionName)) {
                boolean result = false;
                @SuppressWarnings("unchecked")
                Map<String, String> actionParameters = (Map<String, String>) it.getSerializableExtra
                        (KEY_ACTION_PARAMETERS);
                String itemId = actionParameters.get("trade_itemId");
                String userAppTag = actionParameters.get("isv_code");
                String taokePid = actionParameters.get("pid");
                String taobaoSource = actionParameters.get("source");
                TradeGlobals.tlogService.logi("BaichuanTLOG", "NativeTaobaoClientActivity.start()--Back From NativeTaobao: "
                        + "action:" + ACTION_SHOWITEM
                        + " itemId:" + ((itemId == null) ? "null" : itemId)
                        + " userAppTag:" + ((userAppTag == null) ? "null" : userAppTag)
                        + " taokePid:" + ((taokePid == null) ? "null" : taokePid)
                        + " taobaoSource:" + ((taobaoSource == null) ? "null" : taobaoSource));
                // Passes this activity's own back URL so the Taobao client returns here again; on
                // a true result the activity stays open.
                result = TaobaoNativeItemDetailHandler.startNativeTaobao(this, itemId, userAppTag, taokePid, getActivityBackUrl(), taobaoSource,
                        actionParameters);
                if (!result)
                    finish();
            } else {
                // 通过scheme url跳转返回：若为任务栈根则启动应用主界面，然后结束
                TradeGlobals.tlogService.logi("BaichuanTLOG", "NativeTaobaoClientActivity.start()--Back From NativeTaobao(jump through scheme url): "
                        + "action:" + ((actionName == null) ? "null" : actionName));
                // When this activity is the root of its task, finishing would leave nothing behind
                // it, so the app's launch intent is started first.
                if (isTaskRoot()) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                }
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent for the next onStart to process; nothing is handled here.
        setIntent(intent);
    }

    public static String getActivityBackUrl() {
        // 未配置taobaoNativeClientHost时使用appKey拼装返回URL
        String host = null;
        if (TradeGlobals.pluginConfigurations != null) {
            host = TradeGlobals.pluginConfigurations.getStringValue("taobaoNativeClientHost");
        }
        if (host == null) {
            host = TradeGlobals.appKey + ".nativeTaobao";
        }

        return "alisdk://" + host + URI_BACK_POSTFIX;
    }

}
