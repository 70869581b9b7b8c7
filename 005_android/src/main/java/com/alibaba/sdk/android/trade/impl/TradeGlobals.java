/*
 * Process-wide static state for the trade module: service references, identifiers, URL templates,
 * and URL lists with built-in defaults. init reads per-environment overrides from the plugin
 * configuration. Each key is prefixed with the environment enum's name, and any value found
 * replaces the default. Templates containing %s are format strings filled with an id, and the
 * array fields come from comma-separated configuration values. No synchronization guards these
 * fields, so values written by init are only reliably visible to threads that read them afterwards
 * through some other happens-before edge.
 */
package com.alibaba.sdk.android.trade.impl;

import android.text.TextUtils;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.security.AccessController;
import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.tlog.service.TlogService;
import com.alibaba.sdk.android.web.CookieService;

import java.util.HashMap;
import java.util.Map;

public final class TradeGlobals {

    /**
     * init does not set these service references, so they must be assigned before OrderHelper or
     * ItemServiceImpl call through them.
     */
    public static AppContext appContext; 
	public static ExecutorService executorService;
	public static RpcService rpcService;
	public static LoginService loginService;
	public static AccessController accessController;
	public static TlogService tlogService;
	public static SecurityService securityService;
	public static CookieService cookieService;
	public static PluginConfigurations pluginConfigurations;
	public static LocationService locationService;
	
	
	public static String ttid;
    public static String sdkVersion;
    public static String appKey;
    
	/**
	 * Needs a non-null pluginContext and an environment on context. Both are dereferenced on the
	 * first two lines.
	 */
	public static void init(AppContext context, PluginContext pluginContext) {
        PluginConfigurations configs = pluginContext.getPluginConfigurations();
        String env = context.getEnvironment().name();
        // Keys are built as environment name plus suffix, e.g. an environment named TEST reads
        // "TEST_SHOW_CART_URL". Each default passed here matches the field initializer, so a
        // missing key leaves the value unchanged.
        showCartUrl = configs.getStringValue(env + "_SHOW_CART_URL", "http://h5.m.taobao.com/awp/base/bag.htm");

        cardCouponsUrl = configs.getStringValue(env + "_CARD_COUPONS_URL", "http://h5.m.taobao.com/vip/portal.html");
        myOrdersUrl = configs.getStringValue(env + "_MY_ORDERS_URL", "http://h5.m.taobao.com/mlapp/olist.html?tabCode=%s");
        promotionUrl = configs.getStringValue(env + "_PROMOTION_URL", "http://ff.win.taobao.com?des=promotions&cc=tae");
        eticketUrl = configs.getStringValue(env + "_ETICKET_URL",
                "http://bendi.m.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=%s");
        tbItemDetailUrl = configs.getStringValue(env + "_TB_ITEM_DETAIL_URL", "http://h5.m.taobao.com/cm/snap/index.html?id=%s");
        tmallItemDetailUrl = configs.getStringValue(env + "_TMALL_ITEM_DETAIL_URL",
                "http://detail.m.tmall.com/item.htm?id=%s");
        tbShopUrl = configs.getStringValue(env + "_TB_SHOP_URL", "http://shop.m.taobao.com/shop/shopIndex.htm?shop_id=%s");
        tmallShopUrl = configs.getStringValue(env + "_TMALL_SHOP_URL", "http://%s.m.tmall.com/");
        
        // List keys have no default. A missing or empty value keeps the built-in array, and "a,b"
        // becomes {"a","b"}. The regex "[,]" matches a single comma, and empty trailing entries
        // are dropped by String.split.
        String mapListUrls = configs.getStringValue(env + "_MAP_LIST_URLS");
        if (!TextUtils.isEmpty(mapListUrls))
        	TradeGlobals.mapListUrls = mapListUrls.split("[,]");
        

        TradeGlobals.shoutaoItemDetailUrl = configs.getStringValue(env + "_SHOUTAO_ITEM_DETAIL_URL",
                "http://h5.m.taobao.com/awp/core/detail.htm?id=%s");
        
        String tradeStartOverrideUrls = configs.getStringValue(env + "_TRADE_START_OVERRIDE_URLS");
        if(!TextUtils.isEmpty(tradeStartOverrideUrls))
        	TradeGlobals.tradeStartOverrideUrls = tradeStartOverrideUrls.split("[,]");
        
        String tradePatternOverrideUrls = configs.getStringValue(env + "_TRADE_PATTERN_OVERRIDE_URLS");
        if(!TextUtils.isEmpty(tradePatternOverrideUrls))
        	TradeGlobals.tradePatternOverrideUrls = tradePatternOverrideUrls.split("[,]");

        String addCartRedirectUrls = configs.getStringValue(env + "_ADD_CART_REDIRECT_URLS_2");
        if (!TextUtils.isEmpty(addCartRedirectUrls)) {
            TradeGlobals.addCartRedirectUrls = addCartRedirectUrls.split("[,]");
        }
        
        // The value is read as alternating source,target pairs: "a,b,c,d" maps a to b and c to d.
        // An odd count such as "a,b,c" is ignored and leaves the mapping as it was. An empty
        // string splits to one element and is also ignored. Later duplicate sources overwrite
        // earlier ones.
        String showPageTargetUrlMapping = configs.getStringValue(env + "_SHOW_PAGE_TARGET_URL_MAPPING");
        if (showPageTargetUrlMapping != null){
            String[] parts = showPageTargetUrlMapping.split("[,]");
            
            if (parts.length > 0 && parts.length%2 == 0) {
                Map<String, String> mappings = new HashMap<String, String>();
                for (int i = 0 ; i < parts.length ; i+=2) {
                    mappings.put(parts[i], parts[i+1]);
                }
                TradeGlobals.showPageTargetUrlMapping = mappings;
            }
        }
    }
    
    /**
     * Static initializers run when the class loads, before init can be called, so these defaults
     * are in place even though they are declared after init.
     */
    public static String showCartUrl = "http://h5.m.taobao.com/awp/base/bag.htm";
    public static String promotionUrl = "http://ff.win.taobao.com?des=promotions&cc=tae";
    
    public static String cardCouponsUrl = "http://h5.m.taobao.com/vip/portal.html";
    public static String myOrdersUrl = "http://h5.m.taobao.com/mlapp/olist.html?tabCode=%s";
    public static String eticketUrl = "http://bendi.m.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=%s";
    public static String tbItemDetailUrl = "http://h5.m.taobao.com/cm/snap/index.html?id=%s";
    public static String tbShopUrl = "http://shop.m.taobao.com/shop/shopIndex.htm?shop_id=%s";
    public static String tmallShopUrl = "http://%s.m.tmall.com/";
    public static String tmallItemDetailUrl = "http://detail.m.tmall.com/item.htm?id=%s";
    /**
     * Entries hold host and path without a scheme, and init replaces the whole array rather than
     * appending to it.
     */
    public static String[] mapListUrls = new String[]{"h5.m.taobao.com/place-map/map-list.html"};
	public static String shoutaoItemDetailUrl = "http://h5.m.taobao.com/awp/core/detail.htm?id=%s";
	public static String[] tradeStartOverrideUrls = new String[]{
	    "buy.m.tmall.com/order/confirmOrderWap.htm",
	    "h5.m.taobao.com/awp/base/buy.htm",
	    "h5.m.taobao.com/awp/base/order.htm",
	    "detail.m.tmall.com/item.htm",
	    "h5.m.taobao.com/awp/base/bag.htm",
	    "h5.m.taobao.com/cm/snap/index.html",
	    "h5.m.taobao.com/awp/core/detail.htm",
	    "h5.m.taobao.com/awp/base/cart.htm",
	    "shop.m.taobao.com/shop/shopIndex.htm",
	    "h5.m.taobao.com/cart/order.htm",
        "h5.m.taobao.com/mlapp/olist.htm",
	};
	/**
	 * Unlike the other lists, this holds a regular expression string, not a literal URL fragment.
	 */
	public static String[] tradePatternOverrideUrls = new String[]{
	    "[^.]+.tmall.com[.]*"
	};
    public static String[] addCartRedirectUrls = new String[]{"h5.m.taobao.com/baichuanWebViewBridge?addCart=success"};

	/**
	 * Stays null until init finds a non-empty, even-length pair list. ItemServiceImpl.showPage
	 * checks for null before looking up a url.
	 */
	public static Map<String, String> showPageTargetUrlMapping = null;
}
