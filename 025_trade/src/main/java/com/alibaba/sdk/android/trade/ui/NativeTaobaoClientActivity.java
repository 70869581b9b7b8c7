/*
 * Routes a launch to the native item-detail or shop-page handler, chosen by the intent's action
 * name and fed from its serializable parameter map, or treats the launch as a return through a
 * scheme URL. Each handler gets the back URL built by getActivityBackUrl, so the native client can
 * reopen this activity when it is done. The intent is consumed in onStart and cleared at once, and
 * onNewIntent stores any later intent, so each delivered intent is handled exactly once per start.
 */
package com.alibaba.sdk.android.trade.ui;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.sdk.android.trade.handler.TaobaoNativeItemDetailHandlerAction;
import com.alibaba.sdk.android.trade.handler.TaobaoNativeShopPageHandlerAction;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;

import java.util.Map;

public class NativeTaobaoClientActivity extends Activity {
    public static final String TAG = "UriHandlerActivity";
	public static final String ACTION_SHOWITEM = "showItem";
    public static final String ACTION_SHOWSHOP = "showSHOP";
    public static final String ACTION_NAME = "actionName";
    public static final String KEY_ACTION_PARAMETERS = "actionParameters";
    public static final String URI_BACK_POSTFIX = "/handleraction";

    /**
     * Work happens in onStart rather than onCreate, so an intent stored by onNewIntent is also
     * handled when the activity comes back to the front.
     */
    protected void onStart(){
    	super.onStart();
    	Intent intent = getIntent();
    	if (intent != null) {
    	    //清理Intent，防止下次又启动一次
    	    setIntent(null);
    	    
            String actionName = intent.getStringExtra(ACTION_NAME);
	        
	        // Item, shop and other launches each read their own keys from the same parameter map;
	        // only the item key differs between the two handler branches.
	        if (ACTION_SHOWITEM.equals(actionName)) {
	        	Map actionParameters = (Map) intent.getSerializableExtra(KEY_ACTION_PARAMETERS);
				String itemId = (String)actionParameters.get("trade_itemId");
	        	String isvCode = (String)actionParameters.get("isv_code");
	        	String pid = (String)actionParameters.get("pid");
	        	String source = (String)actionParameters.get("source");if(TradeGlobals.tlogService!=null){TradeGlobals.tlogService.logi("BaichuanTLOG","NativeTaobaoClientActivity.start()--"+
"Back From NativeTaobao: action:showItem"
					  +" itemId:"+(itemId==null?"null":itemId)
					  +" userAppTag:"+(isvCode==null?"null":isvCode)
					  +" taokePid:"+(pid==null?"null":pid)
					  +" taobaoSource:"+(source==null?"null":source));}
	        	// The handler returns true when it took over the jump, and this activity then
	        	// stays open. On false it finishes at once so no empty screen is left behind.
	        	boolean jumpFailed = !TaobaoNativeItemDetailHandlerAction.startNativeTaobao(this, itemId, isvCode, pid,getActivityBackUrl(),source,actionParameters);
				//由处理方的返回值决定是否关闭当前activity
	        	if(jumpFailed) finish();
			} else if(ACTION_SHOWSHOP.equals(actionName)){
				Map actionParameters = (Map) intent.getSerializableExtra(KEY_ACTION_PARAMETERS);
				String openId = (String)actionParameters.get("trade_openId");
				String isvCode = (String)actionParameters.get("isv_code");
				String pid = (String)actionParameters.get("pid");
				String source = (String)actionParameters.get("source");
				boolean jumpFailed = !TaobaoNativeShopPageHandlerAction.startNativeTaobaoShop(this, openId, isvCode, pid, getActivityBackUrl(),source,actionParameters);
				//由处理方的返回值决定是否关闭当前activity
				if (jumpFailed) finish();
			}else {
	        	// Any action name other than the two constants, including a missing one, means the
	        	// native client came back through the scheme URL.
	        	if(TradeGlobals.tlogService!=null){TradeGlobals.tlogService.logi("BaichuanTLOG","NativeTaobaoClientActivity.start()--"+"Back From NativeTaobao(jump through scheme url): action:"+(actionName==null?"null":actionName));}
	        	//通过scheme url返回的情况, 若当前为任务栈根则启动本应用的入口Activity
	        	if(isTaskRoot()) {
	        		// When this activity is the only one in its task, finishing it alone would
	        		// leave the user with nothing, so the app's launcher activity is started
	        		// first.
	        		Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
	        		startActivity(launchIntent);
	        	}
	        	finish();
	        }
    	} else {
    	    // Reached when the intent was already consumed by an earlier onStart.
    	    finish();
    	}
    }
    
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
	
	public static String getActivityBackUrl(){
		String host = null;
		if(TradeGlobals.pluginConfigurations!=null){
			host = TradeGlobals.pluginConfigurations.getStringValue("taobaoNativeClientHost");
		}
		if(host==null) host = TradeGlobals.appKey + ".nativeTaobao";
		return "alisdk://"+host+URI_BACK_POSTFIX;
	}
}
